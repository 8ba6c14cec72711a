/*
 * Completes a successful import by saving the first target's URL and any non-blank expiry, then
 * refreshing the selected server and the connected UI.
 */
package com.belvetec.ang.ui.consumer

import android.view.View
import com.belvetec.ang.extension.toast

internal fun ConsumerMainActivity.finishSubscriptionImport(
    targets: List<ConsumerMainActivity.SubscriptionTarget>,
    count: Int,
) {
    binding.progressBar.visibility = View.GONE

    // first() throws if targets is empty, and only the first target is persisted.
    val first = targets.first()
    KonorApiClient.saveSubscriptionUrl(this, first.url)
    first.expiresAt
        ?.ifBlank { null }
        ?.let { exp ->
            KonorApiClient.saveExpiresAt(this, exp)
            binding.tvSubExpiry.text = "до ${formatDate(exp)}"
        }

    toast("Подписки добавлены ($count серверов)")
    updateSelectedServer()
    showConnectedUi()
}
