/*
 * Waits 2.5 seconds, then resets the VPN state to disconnected, but only if it is still an error.
 */
package com.belvetec.ang.ui.consumer

import kotlinx.coroutines.delay

internal suspend fun ConsumerMainActivity.resetVpnErrorAfter2500() {
    delay(2_500)
    if (vpnState == VpnState.ERROR) updateVpnState(VpnState.DISCONNECTED)
}
