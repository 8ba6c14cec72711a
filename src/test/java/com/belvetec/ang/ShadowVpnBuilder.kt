package com.belvetec.ang

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * The host's side of VpnService.Builder, which Robolectric cannot run (addAddress needs an
 * Android-only InetAddress method): records what the service asks for and hands back a pipe's
 * descriptor as the TUN from establish().
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.also { dns += address }

    @Implementation
    fun addAllowedApplication(pkg: String): VpnService.Builder = real.also { allowed += installed(pkg) }

    @Implementation
    fun addDisallowedApplication(pkg: String): VpnService.Builder = real.also { disallowed += installed(pkg) }

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0].also { established++ }

    // Like the host: a package that is not installed throws NameNotFoundException.
    private fun installed(pkg: String) =
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(pkg, 0).packageName

    companion object {
        val dns = mutableListOf<String>()
        val allowed = mutableListOf<String>()
        val disallowed = mutableListOf<String>()
        var established = 0

        fun reset() {
            dns.clear(); allowed.clear(); disallowed.clear(); established = 0
        }
    }
}
