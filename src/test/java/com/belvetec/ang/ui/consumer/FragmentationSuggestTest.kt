/*
 * One end-to-end test: when no server answers after a connect, the app offers to turn on
 * fragmentation. Its form depends on the screen: a notification with the main screen paused, a
 * dialog with it resumed. The test drives the VPN consent result, the started V2RayVpnService and
 * the main looper by hand, so that it can pause the screen between "connected" and the end of the
 * server check. Accepting the dialog must store pref_fragment_enabled, send exactly one core
 * restart, put "fragment-reality" into the core config and show a ping in the status.
 */
package com.belvetec.ang.ui.consumer

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.os.Looper
import com.belvetec.ang.KonorTest
import com.belvetec.ang.ShadowVpnBuilder
import com.belvetec.ang.UiSteps
import com.belvetec.ang.UiSteps.consentRequests
import com.belvetec.ang.UiSteps.dialog
import com.belvetec.ang.UiSteps.host
import com.belvetec.ang.UiSteps.press
import com.belvetec.ang.UiSteps.text
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.service.V2RayVpnService
import com.belvetec.ang.ui.restarts
import java.time.Duration
import java.time.Instant
import konor.stub.subscribeUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class FragmentationSuggestTest : KonorTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This shadow lets the test look up the suggestion by
     * FragmentationSuggestReceiver.NOTIFICATION_ID and see it disappear.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun noAnswerAfterAConnectOffersFragmentationInANotificationOrADialog_anAnswerShowsThePing() {
        UiSteps.vpnHost()
        val net = app.getSystemService(ConnectivityManager::class.java)   // the host is online
        // The active network is given the INTERNET capability, so the host counts as online and
        // silent servers are not blamed on a missing connection.
        shadowOf(net).setNetworkCapabilities(net.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_INTERNET) })
        UiSteps.signIn(stub).subscribeUntil(Instant.now().plus(Duration.ofDays(30)))
        KonorApiClient.markNameAsked(app)
        val main = Robolectric.buildActivity(ConsumerMainActivity::class.java).setup()
        val a = main.get()
        // The auto-selected group and the first server refresh must be in place before the servers
        // are taken away. Otherwise the app would already see an empty list at start.
        waitUntil(what = "auto group") { KonorAutoSelect.isAuto(MmkvManager.getSelectServer()) }
        waitForFirstRefresh(a)
        // nl1 is kept aside so the same server can be made to answer again later.
        val nl = stub.servers().first { it.code() == "nl1" }
        stub.setServers(emptyList())   // no server answers: their ports close

        // The user leaves the screen as it hears that the VPN is up, before the check is done: a notification.
        a.binding.btnConnect.performClick()
        // The consent result is fed back by hand, and the recorded service start is then built and
        // run with onStartCommand, because Robolectric only records started services.
        shadowOf(a).receiveResult(consentRequests(a).first().intent, Activity.RESULT_OK, null)
        val first = Robolectric.buildService(V2RayVpnService::class.java, shadowOf(app).nextStartedService).create().get()
        first.onStartCommand(null, 0, 1)
        // Tasks run one at a time until the state is CONNECTED. This stops the looper before the
        // server check can finish, so the pause comes while the check is still running.
        while (a.vpnState != VpnState.CONNECTED && !shadowOf(Looper.getMainLooper()).isIdle) shadowOf(Looper.getMainLooper()).runOneTask()
        main.pause()
        waitUntil(what = "suggestion") { notifications.getNotification(FragmentationSuggestReceiver.NOTIFICATION_ID) != null }
        // While the screen is paused, the suggestion comes as the notification and no dialog is
        // shown.
        assertNull(dialog())
        // The "Не сейчас" action removes the notification and leaves fragmentation off.
        notifications.getNotification(FragmentationSuggestReceiver.NOTIFICATION_ID).actions.first { it.title == "Не сейчас" }.actionIntent.send()
        waitUntil(what = "dismissed") { notifications.getNotification(FragmentationSuggestReceiver.NOTIFICATION_ID) == null }
        assertFalse(MmkvManager.decodeSettingsBool("pref_fragment_enabled"))

        // On the screen: the sniffing dog and a dialog; its button turns fragmentation on and restarts once.
        main.resume()
        UiSteps.tick()
        a.binding.btnConnect.performClick()
        waitUntil(what = "disconnected") { a.vpnState == VpnState.DISCONNECTED }
        // The service is destroyed by hand because nothing else ends it in this test.
        first.onDestroy()   // the host ends the stopped service
        a.binding.btnConnect.performClick()
        host(a)
        waitUntil(what = "dialog") { dialog().text().contains("Сервер не отвечает") }
        // While the dialog is up, the title reads "Переключаем сервер".
        assertEquals("Переключаем сервер", a.binding.tvWorldTitle.text)
        // nl1 is restored before the button is pressed, so the reconnect after the restart finds a
        // server that answers, and a ping can show.
        stub.setServers(listOf(nl))   // one member answers again
        dialog()!!.press(BUTTON_POSITIVE)
        waitUntil(what = "ping") { a.binding.tvStatus.text.matches(Regex("Подключено · \\d+ мс")) }
        assertEquals("VPN включён", a.binding.tvWorldTitle.text)
        assertTrue(MmkvManager.decodeSettingsBool("pref_fragment_enabled"))
        // The count covers the whole test, so 1 means the earlier connects and disconnects sent no
        // restart and the dialog button sent exactly one.
        assertEquals(1, restarts())
        assertTrue(V2RayServiceManager.coreConfig!!.contains("\"fragment-reality\""))
    }
}
