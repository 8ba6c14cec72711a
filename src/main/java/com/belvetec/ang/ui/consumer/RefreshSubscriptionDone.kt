package com.belvetec.ang.ui.consumer

import android.view.View

/**
 * Сброс UI после [refreshSubscription]: кнопка снова активна, индикатор скрыт.
 */
internal class RefreshSubscriptionDone(private val activity: ConsumerMainActivity) {
    suspend operator fun invoke() {
        activity.binding.btnRefreshSub.isEnabled = true
        activity.binding.progressBar.visibility = View.GONE
    }
}
