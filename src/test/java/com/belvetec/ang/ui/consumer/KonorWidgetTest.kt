/*
 * Drives the home-screen widget end to end in Robolectric. It creates a widget through the shadow
 * AppWidgetManager, signs accounts in on the backend stub, brings a VPN up through
 * ShadowVpnBuilder and the host steps, then resizes the widget. After each change the test polls
 * the widget's rendered view until its status text matches, because the provider redraws after
 * asynchronous work. Taps are checked by the activity they start, or by the VPN stopping when
 * connected.
 */
package com.belvetec.ang.ui.consumer

import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.belvetec.ang.KonorTest
import com.belvetec.ang.R
import com.belvetec.ang.ShadowVpnBuilder
import com.belvetec.ang.UiSteps
import com.belvetec.ang.UiSteps.host
import com.belvetec.ang.UiSteps.vpnHost
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.ui.guidOf
import com.belvetec.ang.ui.seedServers
import java.time.Duration
import java.time.Instant
import konor.stub.Server
import konor.stub.subscribeUntil
import kotlinx.coroutines.runBlocking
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Registers ShadowVpnBuilder so the service's VpnService.Builder calls run on the host.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class KonorWidgetTest : KonorTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * Reads the view as last rendered, so every call sees the newest update.
     */
    private fun view(id: Int) = widgets.getViewFor(id)
    private fun status(id: Int) = view(id).findViewById<TextView>(R.id.widget_status).text.toString()

    /** The user's tap on the widget; returns the activity it opened. */
    private fun tap(id: Int) = view(id).performClick().let { shadowOf(app).nextStartedActivity }

    /**
     * Gives the stub account a paid-until moment, then fetches the subscription once. getOrThrow
     * fails the test if that fetch fails.
     */
    private fun signIn(email: String, subscribedUntil: Instant) {
        UiSteps.signIn(stub, email, "Имя").subscribeUntil(subscribedUntil)
        runBlocking { KonorApiClient.fetchSubscription(app) }.getOrThrow()
    }

    /**
     * Sets the minimum width and height options the provider reads to pick a layout.
     */
    private fun resize(id: Int, widthDp: Int, heightDp: Int) = AppWidgetManager.getInstance(app).updateAppWidgetOptions(
        id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
        })

    /**
     * Clears the recorded builder calls and grants the notification permission before each test.
     */
    @Before
    fun prepareVpnHost() = vpnHost()

    @Test
    fun widgetShowsAccountSubscriptionAndVpnAndTapsDoWhatItSays() {
        // The VPN state is set before the widget exists, so its first render already sees
        // DISCONNECTED.
        KonorWidgetProvider.onVpnStateChanged(app, VpnState.DISCONNECTED)
        val id = widgets.createWidget(KonorWidgetProvider::class.java, R.layout.widget_konor_square)
        // No account is signed in yet.
        assertEquals("Войдите, чтобы включить VPN", status(id))
        // Where the chip leaves the row's texts too little room they end in "…", not cut at a word.
        listOf(R.id.widget_title, R.id.widget_status).forEach { assertEquals(TextUtils.TruncateAt.END, view(id).findViewById<TextView>(it).ellipsize) }

        signIn("alice@example.com", Instant.now().plus(Duration.ofDays(30)))
        waitUntil(what = "signed-in widget") { status(id) == "VPN выключен" }
        assertEquals("Конор спит. Нажмите, чтобы включить VPN", view(id).findViewById<View>(R.id.widget_dog).contentDescription)
        val connect = tap(id)
        assertEquals(ConsumerMainActivity::class.java.name, connect.component?.className)
        // This extra tells the main screen to connect as soon as it opens.
        assertTrue(connect.getBooleanExtra("konor_connect", false))
        // The user's own server; the account's one-server subscription, which the main screen
        // imports meanwhile, leaves that choice alone.
        stub.setServers(listOf(Server.of("de1", "DE", "Германия", "de1.primary-host.example", 2053)))
        // The stub's de1 server is the account's subscription. This seeded server is the user's
        // own, and it stays selected.
        seedServers("Своя", Triple("🇳🇱 Нидерланды", "nl1.primary-host.example", 8443))
        MmkvManager.setSelectServer(guidOf("🇳🇱 Нидерланды"))
        // The screen is built from the tap's intent, so it receives konor_connect.
        val screen = Robolectric.buildActivity(ConsumerMainActivity::class.java, connect).setup()
        // Answers the VPN consent and starts the service the screen requested.
        host(screen.get())
        waitUntil(what = "connected widget") { status(id) == "Защищено" }
        // The tap goes to the provider, which stops the VPN through the service.
        view(id).performClick()
        waitUntil(what = "widget stop") { status(id) == "VPN выключен" }
        assertFalse(V2RayServiceManager.isRunning())
        // The user closes the app before the next account signs in: the screen's refresh of this one ends with it.
        screen.pause().stop().destroy()

        // This account's subscription ended two days ago.
        signIn("bob@example.com", Instant.now().minus(Duration.ofDays(2)))
        waitUntil(what = "ended subscription") { status(id) == "Подписка закончилась" }
        // With an ended subscription, the tap opens BuyActivity.
        assertEquals(BuyActivity::class.java.name, tap(id).component?.className)

        // At 150×60 the row layout keeps its title and hides the chip.
        resize(id, 150, 60)
        assertNotNull(view(id).findViewById(R.id.widget_title))
        assertEquals(View.GONE, view(id).findViewById<View>(R.id.widget_chip).visibility)
        // At 120×160 the layout has no title view, and the same ended subscription reads "Нет
        // подписки".
        resize(id, 120, 160)
        assertNull(view(id).findViewById(R.id.widget_title))
        assertEquals("Нет подписки", status(id))
    }
}
