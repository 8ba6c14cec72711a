package com.belvetec.ang.ui.consumer

import android.net.TrafficStats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Цикл измерения скорости через [TrafficStats.getUidTxBytes] / [TrafficStats.getUidRxBytes]
 * для UID [uid].
 *
 * Первый замер через 1 с, дальше каждые 2 с.
 * Выходит из цикла при отмене корутины (`!scope.isActive`) или при смене [VpnState].
 */
internal class SpeedMonitorLoop(private val activity: ConsumerMainActivity, private val uid: Int) {
    suspend fun run(scope: CoroutineScope) {
        // Начальный снимок байтов (дельта считается только между двумя замерами).
        activity.lastProxyUp = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0)
        activity.lastProxyDown = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0)
        activity.lastSpeedTime = System.currentTimeMillis()

        var interval = 1000L
        while (scope.isActive && activity.vpnState == VpnState.CONNECTED) {
            delay(interval)
            try {
                val currentUp = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0)
                val currentDown = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0)
                val currentTime = System.currentTimeMillis()
                val elapsed = ((currentTime - activity.lastSpeedTime).coerceAtLeast(1)) / 1000.0

                val upSpeed = ((currentUp - activity.lastProxyUp) / elapsed).toLong().coerceAtLeast(0)
                val downSpeed = ((currentDown - activity.lastProxyDown) / elapsed).toLong().coerceAtLeast(0)

                activity.lastProxyUp = currentUp
                activity.lastProxyDown = currentDown
                activity.lastSpeedTime = currentTime

                withContext(Dispatchers.Main) {
                    SpeedUpdateUi(activity, downSpeed, upSpeed).invoke()
                }
            } catch (_: Exception) {
                // Ошибка замера не прерывает цикл.
            }

            interval = 2000L
        }
    }
}
