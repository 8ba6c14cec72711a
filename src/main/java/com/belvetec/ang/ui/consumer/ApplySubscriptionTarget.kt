/*
 * Stores the subscription URL, then refreshes the selected server and switches to the connected
 * screen. The toast is skipped when silent.
 */
package com.belvetec.ang.ui.consumer

import com.belvetec.ang.extension.toast

internal fun ConsumerMainActivity.applySubscriptionTarget(
    primary: ConsumerMainActivity.SubscriptionTarget,
    silent: Boolean,
    count: Int,
) {
    KonorApiClient.saveSubscriptionUrl(this, primary.url)
    val exp = primary.expiresAt
    // A null or blank expiry leaves the saved date and the label untouched.
    if (!exp.isNullOrBlank()) {
        KonorApiClient.saveExpiresAt(this, exp)
        binding.tvSubExpiry.text = "до ${formatDate(exp)}"
    }
    if (!silent) toast("Подписки обновлены ($count серверов)")
    updateSelectedServer()
    showConnectedUi()
}
