/*
 * Tests of the guest pass started from the signed-out main screen. The @Before step sets up a
 * returning user who is signed out but has their own selected server, per-app bypass list and
 * subscription. A guest connect must send only Telegram and browsers through the foreign stub
 * server. When the pass expires or cannot start, the app must be disconnected and
 * assertUsersOwnSettings finds that user's selection and lists as @Before left them, with no guest
 * subscription remaining.
 */
package com.belvetec.ang.ui.consumer

import android.view.View
import com.belvetec.ang.KonorTest
import com.belvetec.ang.ShadowVpnBuilder
import com.belvetec.ang.UiSteps.app
import com.belvetec.ang.UiSteps.host
import com.belvetec.ang.UiSteps.toast
import com.belvetec.ang.UiSteps.vpnHost
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.ui.guidOf
import com.belvetec.ang.ui.installApp
import com.belvetec.ang.ui.returningUser
import com.belvetec.ang.ui.seedServers
import com.google.gson.JsonParser
import konor.stub.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The guest pass from the signed-out main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class GuestTest : KonorTest() {
    private lateinit var own: String

    /** A signed-out user with an earlier server and per-app bypass list of their own. */
    @Before
    fun earlierUser() {
        vpnHost()
        returningUser()
        // Seeds one VLESS server, as the importer stores it, under a "Мой" subscription.
        seedServers("Мой", Triple("🇩🇪 Германия", "de1.primary-host.example", 2053))
        own = guidOf("🇩🇪 Германия")
        MmkvManager.setSelectServer(own)
        MmkvManager.encodeSettings("pref_per_app_proxy", true)
        MmkvManager.encodeSettings("pref_bypass_apps", true)
        // Bypass mode with com.example.bank in the set. The guest pass must not change this set.
        MmkvManager.encodeSettings("pref_per_app_proxy_set", mutableSetOf("com.example.bank"))
    }

    private fun assertUsersOwnSettings() {
        assertEquals(own, MmkvManager.getSelectServer())
        assertEquals(true, MmkvManager.decodeSettingsBool("pref_bypass_apps", false))
        assertEquals(setOf("com.example.bank"), MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set"))
        // No subscription with the remarks "Гостевой доступ" may be left behind.
        assertFalse(MmkvManager.decodeSubscriptions().any { it.subscription.remarks == "Гостевой доступ" })
    }

    @Test
    fun guestPassConnectsTelegramAndBrowsersToAForeignServerUntilItRunsOut() {
        // The guest connection is expected to take the NL server, not the RU one.
        stub.setServers(listOf(Server.of("ru1", "RU", "Россия", "ru1.primary-host.example", 2096),
            Server.of("nl1", "NL", "Нидерланды", "nl1.primary-host.example", 8443)))
        // Four launchable apps are installed. The VPN builder afterwards allows only Telegram and
        // Chrome, so the bank and the game stay outside the tunnel.
        listOf("org.telegram.messenger", "com.android.chrome", "com.example.bank", "com.example.game")
            .forEach { installApp(it, it) }
        val main = Robolectric.buildActivity(ConsumerMainActivity::class.java).setup()
        val a = main.get()
        a.binding.btnGuest.performClick()
        waitUntil(what = "guest connect") { a.vpnState == VpnState.CONNECTING }
        host(a)
        assertEquals(VpnState.CONNECTED, a.vpnState)
        assertEquals("Гостевой доступ", a.binding.tvWorldTitle.text.toString())
        // The core config is parsed as JSON, and the address of the first vnext entry of the
        // outbound tagged "proxy" is read from it.
        val proxy = JsonParser.parseString(V2RayServiceManager.coreConfig).asJsonObject.getAsJsonArray("outbounds")
            .map { it.asJsonObject }.single { it["tag"].asString == "proxy" }
        assertEquals("nl1.primary-host.example",
            proxy.getAsJsonObject("settings").getAsJsonArray("vnext")[0].asJsonObject["address"].asString)
        assertEquals(setOf("org.telegram.messenger", "com.android.chrome"), ShadowVpnBuilder.allowed.toSet())

        // Thirty minutes on: the pass has ended on the server and on the phone's clock.
        stub.expireGuest()
        // The pass is ended in two places: on the stub, and in the local expires_at_ms, set one
        // millisecond in the past. pause() and resume() then make the screen check the pass again.
        app.getSharedPreferences("konor_guest", 0).edit().putLong("expires_at_ms", System.currentTimeMillis() - 1).apply()
        main.pause().resume()
        waitUntil(what = "guest end") { a.vpnState == VpnState.DISCONNECTED }
        assertFalse(V2RayServiceManager.isRunning())
        assertEquals("Гостевой доступ закончился. Войдите, чтобы продолжить.", toast())
        assertEquals(View.VISIBLE, a.binding.btnGuest.visibility)
        assertUsersOwnSettings()
    }

    @Test
    fun withoutTelegramOrBrowserItSaysSoAndLeavesTheUsersSettings() {
        // Only a bank app is installed, so the guest pass is refused with a toast. The state stays
        // DISCONNECTED and the guest button stays visible.
        installApp("com.example.bank", "Банк")
        val main = Robolectric.buildActivity(ConsumerMainActivity::class.java).setup()
        main.get().binding.btnGuest.performClick()
        waitUntil(what = "guest refusal") { toast() == "Не нашли Telegram или браузер на телефоне" }
        main.pause().resume()
        assertEquals(VpnState.DISCONNECTED, main.get().vpnState)
        assertEquals(View.VISIBLE, main.get().binding.btnGuest.visibility)
        assertUsersOwnSettings()
    }
}
