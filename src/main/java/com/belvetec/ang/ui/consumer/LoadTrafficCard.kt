/*
 * Fetches a subscription's header info and updates the traffic card on the main dispatcher; a null
 * result leaves the card untouched.
 */
package com.belvetec.ang.ui.consumer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ConsumerMainActivity.loadTrafficCard(
    subUrl: String,
    fallbackTotalBytes: Long,
) {
    val headers = KonorApiClient.fetchSubscriptionHeaders(subUrl) ?: return
    withContext(Dispatchers.Main) { updateTrafficCard(headers, fallbackTotalBytes) }
}
