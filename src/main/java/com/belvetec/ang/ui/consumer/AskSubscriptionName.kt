/*
 * Opens the name dialog, passing the profile's suggested name.
 */
package com.belvetec.ang.ui.consumer

internal fun ConsumerMainActivity.askSubscriptionName(info: KonorApiClient.ProfileInfo) {
    showNameDialog(info.suggestedName)
}
