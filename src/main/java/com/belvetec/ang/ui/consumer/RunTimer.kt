/*
 * Once a second, while the given scope stays active, refreshes the connected-time display and
 * redraws the world view.
 */
package com.belvetec.ang.ui.consumer

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun ConsumerMainActivity.runTimer(scope: kotlinx.coroutines.CoroutineScope) {
    while (scope.isActive) {
        // Elapsed whole seconds since connecting; for example, 3725 seconds shows as 01:02:05.
        val s = (System.currentTimeMillis() - getConnectedSince()) / 1000
        binding.tvTimer.text = "%02d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
        renderWorld()
        delay(1_000)
    }
}
