package com.belvetec.ang.ui.consumer

import com.belvetec.ang.handler.MmkvManager

/**
 * Учёт сессии: сколько клиент в сети.
 *
 * Старт сессии — момент первого успешного подключения ([markConnected]).
 * [reset] обнуляет отсчёт, чтобы следующее подключение начинало его заново.
 *
 * Хранится в settings (MmkvManager).
 */
object KonorSession {
    private const val KEY_CONNECTED_SINCE = "konor_connected_since"

    /** Метка старта сессии (System.currentTimeMillis) или 0, если сессии нет. */
    fun connectedSince(): Long = MmkvManager.decodeSettingsLong(KEY_CONNECTED_SINCE, 0L)

    /**
     * Overwrites unconditionally, unlike markConnected.
     */
    fun setConnectedSince(ms: Long) {
        MmkvManager.encodeSettings(KEY_CONNECTED_SINCE, ms)
    }

    /** Зафиксировать старт сессии по первому подключению. Уже идущую сессию не сбрасывает. */
    fun markConnected(now: Long = System.currentTimeMillis()) {
        // A stored zero means no session, so only the first connection after reset records a start
        // time.
        if (connectedSince() == 0L) setConnectedSince(now)
    }

    /** Сбросить учёт сессии. */
    fun reset() = setConnectedSince(0L)
}
