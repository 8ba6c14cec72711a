/*
 * Robolectric tests that connect and disconnect the VPN from the main screen. ShadowVpnBuilder
 * records what the service sets on VpnService.Builder, and UiSteps.host plays the system: it
 * answers the consent, then creates and starts the service the activity asked for. After a
 * connect, the tests parse V2RayServiceManager.coreConfig as JSON and check its outbounds,
 * routing, DNS and inbounds. Servers are seeded as one subscription in MmkvManager. Settings
 * changed in SettingsActivity, KonorAppsActivity or from a notification while connected must show
 * up in the restarted core's config.
 */
package com.belvetec.ang

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.UiSteps.app
import com.belvetec.ang.UiSteps.consentRequests
import com.belvetec.ang.UiSteps.host
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.CoreConfig
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.ui.consumer.ConsumerMainActivity
import com.belvetec.ang.ui.consumer.KonorApiClient
import com.belvetec.ang.ui.consumer.KonorAppsActivity
import com.belvetec.ang.ui.consumer.KonorAutoSelect
import com.belvetec.ang.ui.consumer.KonorSuggestNotifier
import com.belvetec.ang.ui.consumer.LocationsActivity
import com.belvetec.ang.ui.consumer.SettingsActivity
import com.belvetec.ang.ui.consumer.VpnState
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Connect and disconnect from the main screen, the service, the core config and the core. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class VpnConnectTest : KonorTest() {
    /**
     * Runs before each test. vpnHost clears the shadow's companion lists, which are static and
     * would otherwise carry over from the previous test.
     */
    @Before
    fun signIn() {
        UiSteps.vpnHost()
        UiSteps.signIn(stub)
        KonorApiClient.markNameAsked(app)
    }

    @Test
    fun dragPastSixtyPercentConnectsToTheSelectedServerAndTapDisconnects() {
        seed(vless("🇳🇱 Нидерланды", NL))
        val a = main().get()
        val t = SystemClock.uptimeMillis()
        // All three events share downTime t. The drag runs from x 0 to 5000 px, far past the
        // button's width.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 5000f, MotionEvent.ACTION_UP to 5000f)) {
            a.binding.btnConnect.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 5f, 0))
        }
        // Only consent has been asked so far, so the state is CONNECTING until host answers.
        assertEquals(VpnState.CONNECTING, a.vpnState)
        val service = host(a)
        assertEquals(VpnState.CONNECTED, a.vpnState)
        // The status gains a ping in milliseconds, for example "Подключено · 42 мс".
        waitUntil(what = "ping") { a.binding.tvStatus.text.matches(Regex("Подключено · \\d+ мс")) }
        assertEquals("VPN включён · 🇳🇱 Нидерланды",
            shadowOf(shadowOf(service).lastForegroundNotification).contentText)
        // One selected server gives a single outbound tagged proxy, pointing at its host.
        assertEquals(NL, address(outbounds().single { it["tag"].asString == "proxy" }))
        assertTrue(V2RayServiceManager.probeVpnUp())
        // The app's own package is the only disallowed one, so its traffic bypasses the TUN.
        assertEquals(listOf(app.packageName), ShadowVpnBuilder.disallowed)
        assertNotNull(V2RayServiceManager.proxyCore.tunFd)   // the core reads the TUN
        // 1.1 s of real time passes and 1 s of looper time runs, so the timer must read between
        // one and nine seconds.
        Thread.sleep(1_100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(a.binding.tvTimer.text.matches(Regex("00:00:0[1-9]")))
        assertEquals(View.VISIBLE, a.binding.layoutSpeed.visibility)
        assertTrue(a.binding.tvSpeedDown.text.startsWith("↓ "))

        // A tap while connected disconnects: the service stops itself and the core lets go of the
        // TUN descriptor.
        a.binding.btnConnect.performClick()
        idle()
        assertEquals(VpnState.DISCONNECTED, a.vpnState)
        assertFalse(V2RayServiceManager.isRunning())
        assertNull(V2RayServiceManager.proxyCore.tunFd)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun autoSelectRunsOneProxyPerMemberBehindTheLeastPingBalancer() {
        // Of the four servers, the assertion below expects only the first and third as auto-select
        // members.
        seed(vless("🇳🇱 Нидерланды", NL), vless("🇷🇺 Россия", "ru1.primary-host.example"),
            vless("🇩🇪 Германия", DE), vless("Обновите подписку", "example.com"))
        val a = main().get()
        // With several servers, opening the main screen selects the auto-select guid.
        assertEquals(KonorAutoSelect.autoGuid(), MmkvManager.getSelectServer())
        a.binding.btnConnect.performClick()
        host(a)
        assertEquals(VpnState.CONNECTED, a.vpnState)
        val proxies = outbounds().filter { it["tag"].asString.startsWith("proxy-") }
        // Members are numbered proxy-1, proxy-2 in seed order.
        assertEquals(listOf("proxy-1" to NL, "proxy-2" to DE), proxies.map { it["tag"].asString to address(it) })
        // Exactly one balancer, proxy-round, picks among the members by leastPing.
        val balancer = config().getAsJsonObject("routing").getAsJsonArray("balancers").single().asJsonObject
        assertEquals("proxy-round", balancer["tag"].asString)
        assertEquals("leastPing", balancer.getAsJsonObject("strategy")["type"].asString)
    }

    @Test
    fun noServerAsksForOne_aConfigTheCoreRefusesShowsTheFailureThenDisconnected() {
        val a = main().get()
        // With no server selected, the app shows a toast, opens LocationsActivity and stays
        // DISCONNECTED.
        a.binding.btnConnect.performClick()
        assertTrue(ShadowToast.showedToast("Выберите сервер"))
        assertTrue(generateSequence { shadowOf(a).nextStartedActivity }
            .any { it.component?.className == LocationsActivity::class.java.name })
        assertEquals(VpnState.DISCONNECTED, a.vpnState)

        // The picked server's full config routes to an outbound it does not have.
        val broken = ProfileItem(EConfigType.CUSTOM).apply {
            remarks = "🇹🇷 Турция"
            rawConfig = """{"outbounds":[{"tag":"proxy","protocol":"vless"}],"routing":{"rules":[{"type":"field","outboundTag":"tr-out"}]}}"""
        }
        // The broken config is seeded and its guid selected.
        MmkvManager.setSelectServer(seed(broken).single())
        a.binding.btnConnect.performClick()
        val service = host(a)
        // The core refuses the config, so the state is ERROR, a failure dialog shows and the
        // service stops itself.
        assertEquals(VpnState.ERROR, a.vpnState)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<TextView>(android.R.id.message).text.startsWith("VPN не запустился"))
        assertFalse(V2RayServiceManager.isRunning())
        assertTrue(shadowOf(service).isStoppedBySelf)
        // After 2.5 s of looper time the state falls back to DISCONNECTED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))
        assertEquals(VpnState.DISCONNECTED, a.vpnState)
    }

    @Test
    fun settingsChangedWhileConnectedGoIntoTheRestartedCore_aVpnRevokedWhileAwayShowsOff() {
        seed(vless("🇳🇱 Нидерланды", NL))
        val main = main()
        main.get().binding.btnConnect.performClick()
        val service = host(main.get())
        // Before any change, the config has the geosite:category-ru rules and no fragment
        // outbound.
        assertTrue(geoDirectRules())
        assertNull(outbounds().firstOrNull { it["tag"].asString == "fragment-reality" })
        // The main screen is paused, as when the user goes to settings.
        main.pause()

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.itemDns).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).apply {
            listView.performItemClick(null, 1, 1L)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        settings.findViewById<View>(R.id.itemFragment).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val proxy = outbounds().single { it["tag"].asString == "proxy" }
        // Turning fragmentation on routes the proxy's dialing through fragment-reality.
        assertEquals("fragment-reality", proxy.getAsJsonObject("streamSettings").getAsJsonObject("sockopt")["dialerProxy"].asString)
        assertEquals("https://1.1.1.1/dns-query", config().getAsJsonObject("dns").getAsJsonArray("servers").single().asString)

        val apps = Robolectric.buildActivity(KonorAppsActivity::class.java).setup()
        // The geo rules are checked as gone only after apps.pause().
        apps.get().findViewById<View>(R.id.btnModeAll).performClick()
        apps.pause()
        idle()
        assertFalse(geoDirectRules())
        // Back on the main screen, the restarted core still counts as CONNECTED.
        main.resume()
        idle()
        assertEquals(VpnState.CONNECTED, main.get().vpnState)

        // Away again: the system takes the VPN back and the host ends the stopped service.
        main.pause()
        // The system revokes the VPN and ends the service while the screen is paused, so the
        // resumed screen must show it off.
        service.onRevoke()
        service.onDestroy()
        main.resume()
        idle()
        assertEquals(VpnState.DISCONNECTED, main.get().vpnState)
        assertEquals("VPN выключен", main.get().binding.tvStatus.text.toString())
    }

    @Test
    fun suggestionNotificationsEnableRestartsTheRunningCoreWithFragmentation() {
        seed(vless("🇳🇱 Нидерланды", NL))
        val a = main().get()
        a.binding.btnConnect.performClick()
        host(a)
        KonorSuggestNotifier.showFragmentationSuggest(app)
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
            .flatMap { it.actions.orEmpty().toList() }.single { it.title == "Включить" }.actionIntent.send()
        idle()
        assertTrue(outbounds().any { it["tag"].asString == "fragment-reality" })
    }

    @Test
    fun proxyOnlyModeConnectsWithoutVpnConsentOrTun() {
        MmkvManager.encodeSettings("pref_mode", "PROXY")
        seed(vless("🇳🇱 Нидерланды", NL))
        val a = main().get()
        a.binding.btnConnect.performClick()
        // Proxy mode asks for no consent, and establish() is never called on the builder.
        assertEquals(0, consentRequests(a).count())
        host(a, consent = false)
        assertEquals(VpnState.CONNECTED, a.vpnState)
        assertEquals(0, ShadowVpnBuilder.established)
        assertTrue(V2RayServiceManager.probeVpnUp())
    }

    @Test
    fun widgetConnectIntentConnectsWhenDisconnectedAndIsIgnoredWhenConnected() {
        MmkvManager.setSelectServer(seed(vless("🇳🇱 Нидерланды", NL)).single())
        // Each call makes a fresh intent with the connect extra, as a widget would send.
        val widget = { Intent(app, ConsumerMainActivity::class.java).putExtra("konor_connect", true) }
        val main = Robolectric.buildActivity(ConsumerMainActivity::class.java, widget()).setup()
        host(main.get())
        assertEquals(VpnState.CONNECTED, main.get().vpnState)
        // The same extra while connected starts no second service.
        main.newIntent(widget())
        idle()
        assertEquals(VpnState.CONNECTED, main.get().vpnState)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(V2RayServiceManager.isRunning())
    }

    @Test
    fun groupConfigFragmentsOnlyTlsAndRealityMembersAndSecuresTheLocalInbound() {
        // With fragmentation on, the group config is built directly through CoreConfig.build. The
        // ws+tls member gets fragment-tls, the member with security none gets no dialer, and the
        // grpc reality member gets fragment-reality.
        MmkvManager.encodeSettings("pref_fragment_enabled", true)
        val full = ProfileItem(EConfigType.CUSTOM).apply {
            remarks = "🇫🇮 Финляндия"
            rawConfig = """{"inbounds":[{"tag":"socks","port":10808,"listen":"0.0.0.0","protocol":"socks","settings":{"auth":"noauth"}}],
                "outbounds":[{"tag":"proxy","protocol":"vless","settings":{"vnext":[{"address":"$FI","port":443}]},
                "streamSettings":{"network":"ws","security":"tls"}},{"tag":"direct","protocol":"freedom"}]}"""
        }
        seed(full, vless("🇩🇪 Германия", DE, security = "none"), vless("🇳🇱 Нидерланды", NL).apply { network = "grpc" })
        val group = ProfileItem(EConfigType.POLICYGROUP).apply {
            remarks = KonorAutoSelect.REMARKS
            policyGroupSubscriptionId = SUB
            policyGroupFilter = KonorAutoSelect.MEMBER_FILTER
        }
        val root = JsonParser.parseString(CoreConfig.build(MmkvManager.encodeServerConfig("", group))).asJsonObject
        val dialers = root.getAsJsonArray("outbounds").map { it.asJsonObject }.filter { it["tag"].asString.startsWith("proxy-") }
            .map { address(it) to it.getAsJsonObject("streamSettings").getAsJsonObject("sockopt")?.get("dialerProxy")?.asString }
        assertEquals(listOf(FI to "fragment-tls", DE to null, NL to "fragment-reality"), dialers)
        val inbound = root.getAsJsonArray("inbounds").single().asJsonObject
        assertEquals("127.0.0.1", inbound["listen"].asString)
        val settings = inbound.getAsJsonObject("settings")
        assertEquals("password", settings["auth"].asString)
        assertEquals(SettingsManager.getLocalProxyAuth()!!.first,
            settings.getAsJsonArray("accounts").single().asJsonObject["user"].asString)
    }

    /**
     * Runs only main-looper tasks that are already due, without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun main(): ActivityController<ConsumerMainActivity> =
        Robolectric.buildActivity(ConsumerMainActivity::class.java).setup()

    /**
     * Builds a reality VLESS server on port 443 with a random UUID password, whose sni equals its
     * host.
     */
    private fun vless(remarks: String, host: String, security: String = "reality") = ProfileItem(EConfigType.VLESS).also {
        it.remarks = remarks; it.server = host; it.serverPort = "443"; it.password = UUID.randomUUID().toString()
        it.network = "tcp"; it.security = security; it.sni = host; it.fingerprint = "chrome"; it.publicKey = "cGJr"; it.shortId = "ab12"
    }

    /** The account's subscription with [servers], stored as the importer stores them; their guids. */
    private fun seed(vararg servers: ProfileItem): List<String> {
        // Every seeded server gets subscriptionId SUB, the same id the auto-select group filters
        // on.
        MmkvManager.encodeSubscription(SUB, SubscriptionItem("Конор", "https://sub.primary-host.example/sub/t"))
        return servers.map { MmkvManager.encodeServerConfig("", it.apply { subscriptionId = SUB }) }
    }

    /**
     * The last core config the manager built, so after a restart it reflects the new settings.
     */
    private fun config(): JsonObject = JsonParser.parseString(V2RayServiceManager.coreConfig).asJsonObject

    private fun outbounds() = config().getAsJsonArray("outbounds").map { it.asJsonObject }

    private fun address(o: JsonObject) =
        o.getAsJsonObject("settings").getAsJsonArray("vnext")[0].asJsonObject["address"].asString

    /**
     * True if any routing rule's JSON mentions geosite:category-ru.
     */
    private fun geoDirectRules() = config().getAsJsonObject("routing").getAsJsonArray("rules")
        .any { it.toString().contains("geosite:category-ru") }

    companion object {
        const val SUB = "konorsub"
        const val NL = "nl1.primary-host.example"
        const val DE = "de1.primary-host.example"
        const val FI = "fi1.primary-host.example"
    }
}
