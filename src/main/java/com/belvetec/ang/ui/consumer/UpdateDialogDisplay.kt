/*
 * Passes update details to showUpdateDialog; the version, changelog and URL must be non-null, or
 * !! throws.
 */
package com.belvetec.ang.ui.consumer

internal fun ConsumerMainActivity.showUpdateDialogDisplay(
    serverVersion: String?,
    changelog: String?,
    downloadUrl: String?,
    required: Boolean,
    sha256: String?,
) {
    showUpdateDialog(serverVersion!!, changelog!!, downloadUrl!!, required, sha256)
}
