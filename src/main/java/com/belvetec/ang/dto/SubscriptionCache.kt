package com.belvetec.ang.dto

/** Подписка вместе со своим guid — элемент списка MmkvManager.decodeSubscriptions(). */
data class SubscriptionCache(
    val guid: String,
    val subscription: SubscriptionItem,
)
