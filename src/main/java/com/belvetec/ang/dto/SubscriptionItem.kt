package com.belvetec.ang.dto

/** Подписка: название, адрес и флаги. Хранится в MmkvManager как JSON. */
data class SubscriptionItem(
    val remarks: String = "",
    val url: String = "",
    val enabled: Boolean = true,
    val autoUpdate: Boolean = false,
)
