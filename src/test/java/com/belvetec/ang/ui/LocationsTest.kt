/*
 * Checks the bottom tabs and the location picker. The tab test walks from the main screen through
 * every tab and checks the started intent, which screens finish, and which tab is marked. The
 * picker tests seed servers, open LocationsActivity, wait for the pings to end, and read rows
 * through rows() and texts(). They then check the displayed order, the selection, the restart
 * count, and whether the pick survives a periodic re-import.
 */
package com.belvetec.ang.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.work.testing.TestListenableWorkerBuilder
import com.belvetec.ang.KonorTest
import com.belvetec.ang.R
import com.belvetec.ang.UiSteps.app
import com.belvetec.ang.UiSteps.signIn
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.ui.consumer.ConsumerMainActivity
import com.belvetec.ang.ui.consumer.KonorApiClient
import com.belvetec.ang.ui.consumer.KonorAppsActivity
import com.belvetec.ang.ui.consumer.KonorAutoSelect
import com.belvetec.ang.ui.consumer.KonorSession
import com.belvetec.ang.ui.consumer.LocationsActivity
import com.belvetec.ang.ui.consumer.WalksActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationsTest : KonorTest() {

    /**
     * Each Triple is remarks, host and port, as seedServers takes them.
     */
    private val nl = Triple("🇳🇱 Нидерланды", "nl1.primary-host.example", 8443)
    private val de = Triple("🇩🇪 Германия", "de1.primary-host.example", 2053)

    @Test
    fun eachTabOpensItsScreenAndMarksItselfWhileTheMainScreenStaysRoot() {
        returningUser()
        val main = Robolectric.buildActivity(ConsumerMainActivity::class.java).setup().get()
        // The main screen starts with Home marked. Tapping Home there starts nothing.
        assertTrue(main.findViewById<View>(R.id.tabHome).isActivated)
        main.findViewById<View>(R.id.tabHome).performClick()
        assertNull(shadowOf(main).nextStartedActivity)
        var from: android.app.Activity = main
        // Each step taps a tab on the current screen and expects an intent to that tab's screen.
        // The last step goes back Home and ends the loop.
        for ((tab, screen) in listOf(R.id.tabLocations to LocationsActivity::class.java, R.id.tabApps to KonorAppsActivity::class.java,
                R.id.tabSupport to WalksActivity::class.java, R.id.tabHome to ConsumerMainActivity::class.java)) {
            from.findViewById<View>(tab).performClick()
            val next = shadowOf(from).nextStartedActivity
            assertEquals(screen.name, next.component?.className)
            assertTrue(next.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
            // The main screen stays as the root. Every other screen finishes when the user leaves
            // it.
            assertEquals(from !== main, from.isFinishing)
            if (screen == ConsumerMainActivity::class.java) break
            from = Robolectric.buildActivity(screen, next).setup().get()
            // On each new screen, only its own tab is marked, and tapping it again starts nothing.
            listOf(R.id.tabHome, R.id.tabLocations, R.id.tabApps, R.id.tabSupport)
                .forEach { assertEquals(it == tab, from.findViewById<View>(it).isActivated) }
            from.findViewById<View>(tab).performClick()
            assertNull(shadowOf(from).nextStartedActivity)
        }
    }

    @Test
    fun pickedServerIsShownOnTheMainScreenAndTheAutoGroupComesFirst() {
        returningUser()
        signIn(stub)
        // The third entry is a placeholder on example.com.
        val subId = seedServers("Мои серверы", nl, de, Triple("Заглушка ⬇", "example.com", 443))
        // Serves only nl and de, so a later re-import drops the placeholder.
        val served = stub.serveSubscription(stub.servers().take(2).joinToString("\n") { it.link() })   // nl, de
        MmkvManager.encodeSubscription(subId, MmkvManager.decodeSubscription(subId)!!.copy(url = served, autoUpdate = true))
        KonorApiClient.saveSubscriptionUrl(app, MmkvManager.decodeSubscription(subId)!!.url)
        KonorAutoSelect.ensure(subId)
        stub.apiDown(true)   // the screen works from the stored servers; no refresh changes them
        val mainCtl = Robolectric.buildActivity(ConsumerMainActivity::class.java).setup()
        val main = mainCtl.get()
        assertEquals("Автовыбор", main.binding.tvLocationName.text)

        main.binding.rowLocation.performClick()
        // The picker is built from the intent that the location row started.
        val loc = Robolectric.buildActivity(LocationsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(View.VISIBLE, loc.findViewById<View>(R.id.cardAuto).visibility)
        assertEquals(KonorAutoSelect.SUBTITLE, loc.findViewById<TextView>(R.id.tvAutoSub).text)
        assertEquals(View.VISIBLE, loc.findViewById<View>(R.id.ivAutoCheck).visibility)
        // A hidden tvChecking means the pings have ended.
        waitUntil(what = "pings") { loc.findViewById<View>(R.id.tvChecking).visibility == View.GONE }
        val rows = loc.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvLocations).rows()
        assertEquals(listOf("🇳🇱", "Нидерланды", "Мои серверы"), rows[0].texts().take(3))
        // The message passed to assertTrue is the row's own text, so a failure shows what was
        // displayed.
        assertEquals(2, rows.size)   // the group is the card above, the placeholder is not offered
        rows.forEach { assertTrue(it.texts()[3], it.texts()[3].matches(Regex("\\d+ мс"))) }

        // Tapping de finishes the picker and selects de's guid.
        rows[1].performClick()
        assertTrue(loc.isFinishing)
        assertEquals(guidOf(de.first), MmkvManager.getSelectServer())
        assertEquals(0, restarts())   // not connected: nothing to restart
        // Pause and resume make the main screen re-read the selection.
        mainCtl.pause().resume()
        assertEquals("🇩🇪", main.binding.tvLocationFlag.text)
        assertEquals("Германия", main.binding.tvLocationName.text)

        // The periodic update re-imports the subscription: the pick stays on the served "Германия".
        runBlocking { TestListenableWorkerBuilder.from(app, SubscriptionUpdater.UpdateTask::class.java).build().doWork() }
        // The list is now nl and de in the served order. The placeholder is gone, and the
        // selection is still de's guid.
        assertEquals(listOf(nl.first, de.first), MmkvManager.decodeServerList(subId).map { MmkvManager.decodeServerConfig(it)!!.remarks })
        assertEquals(guidOf(de.first), MmkvManager.getSelectServer())
    }

    @Test
    fun withoutGroupNoCardUnreachableServerSaysSoAndAPickWhileConnectedRestartsOnce() {
        // us1 listens on port 9 and gets no ping answer.
        seedServers("Мои серверы", nl, Triple("🇺🇸 США", "us1.primary-host.example", 9))
        MmkvManager.setSelectServer(guidOf(nl.first))
        // Marks the session connected, so that picking another server counts as a restart.
        KonorSession.markConnected()
        val loc = Robolectric.buildActivity(LocationsActivity::class.java).setup().get()
        assertEquals(View.GONE, loc.findViewById<View>(R.id.cardAuto).visibility)
        waitUntil(what = "pings") { loc.findViewById<View>(R.id.tvChecking).visibility == View.GONE }
        val rv = loc.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvLocations)
        val rows = rv.rows()
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.ivSelected).visibility)
        assertEquals(View.GONE, rows[1].findViewById<View>(R.id.ivSelected).visibility)
        assertEquals("нет ответа", rows[1].findViewById<TextView>(R.id.tvPing).text)
        rows[0].performClick()   // the server it already runs on
        assertEquals(0, restarts())
        // A fresh picker. Tapping the other server while connected restarts once and leaves an
        // ordinary server selected, not the group.
        val again = Robolectric.buildActivity(LocationsActivity::class.java).setup().get()
        again.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvLocations).rows()[1].performClick()
        assertEquals(1, restarts())
        assertFalse(KonorAutoSelect.isAuto(MmkvManager.getSelectServer()))
    }
}
