package com.belvetec.ang.handler

import com.belvetec.ang.dto.SubscriptionCache

/** Импорт серверов из подписок. */
object AngConfigManager {

    /** Скачивает подписку [sub], заменяет её серверы и возвращает, сколько их сохранено. */
    fun updateConfigViaSub(sub: SubscriptionCache): Int = TODO("issue 4")
}
