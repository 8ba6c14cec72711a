/*
 * Hides the progress bar, then shows the no-subscription UI with the server's message.
 */
package com.belvetec.ang.ui.consumer

import android.view.View

internal fun ConsumerMainActivity.showNoSubscriptionResult(
    info: KonorApiClient.SubscriptionInfo,
) {
    binding.progressBar.visibility = View.GONE
    showNoSubscriptionUi(info.message)
}
