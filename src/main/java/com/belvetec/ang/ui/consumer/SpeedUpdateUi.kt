package com.belvetec.ang.ui.consumer

import com.belvetec.ang.extension.toSpeedString

/**
 * Применяет измеренную [downSpeed]/[upSpeed] к UI: текст скоростей + глобус + счётчик трафика.
 *
 * Глобус индицирует суммарную активность через `setSpeedBytesPerSec`.
 */
internal class SpeedUpdateUi(private val activity: ConsumerMainActivity, private val downSpeed: Long, private val upSpeed: Long) {
    suspend operator fun invoke() {
        activity.binding.tvSpeedDown.text = "↓ ${downSpeed.toSpeedString()}"
        activity.binding.worldView.setSpeedBytesPerSec(downSpeed + upSpeed)

        // Обновляем трафик за сегодня
        activity.updateTodayTraffic()

        activity.binding.tvSpeedUp.text = "↑ ${upSpeed.toSpeedString()}"
    }
}
