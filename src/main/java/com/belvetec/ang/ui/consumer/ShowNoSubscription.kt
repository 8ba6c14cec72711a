/*
 * Shows the no-subscription screen with the message carried in the subscription info.
 */
package com.belvetec.ang.ui.consumer

internal fun ConsumerMainActivity.showNoSubscription(info: KonorApiClient.SubscriptionInfo) {
    showNoSubscriptionUi(info.message)
}
