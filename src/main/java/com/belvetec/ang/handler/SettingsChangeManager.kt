package com.belvetec.ang.handler

import java.util.concurrent.atomic.AtomicBoolean

/** Флаг «настройки изменились — перезапустить ядро»: поднимает экран настроек, снимает тот, кто перезапускает. */
object SettingsChangeManager {

    private val restartService = AtomicBoolean(false)

    fun setRestartService() {
        restartService.set(true)
    }

    /** Был ли флаг поднят; флаг при этом снимается. */
    fun consumeRestartService(): Boolean = restartService.getAndSet(false)
}
