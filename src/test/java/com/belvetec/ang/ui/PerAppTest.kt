/*
 * Checks per-app routing across the simple app list, KonorAppsActivity, and the advanced
 * PerAppProxyActivity. Both screens read and write pref_per_app_proxy, pref_bypass_apps and
 * pref_per_app_proxy_set through MmkvManager. The rows helper renders each app as "label: state",
 * so the tests compare the shown state with the stored settings. restarts() counts the restart
 * requests sent when a screen is left, and the tests check that only a visit with a change sends
 * one.
 */
package com.belvetec.ang.ui

import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.KonorTest
import com.belvetec.ang.R
import com.belvetec.ang.UiSteps.app
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.ui.consumer.KonorAppsActivity
import com.belvetec.ang.ui.consumer.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PerAppTest : KonorTest() {

    private val alpha = "com.example.alpha"
    private val beta = "com.example.beta"

    /**
     * Called before the apps are installed, ahead of each test.
     */
    @Before
    fun installApps() {
        SettingsChangeManager.consumeRestartService()
        installApp(alpha, "Alpha")
        installApp(beta, "Beta")
    }

    /**
     * The app list is ready once progressApps is hidden.
     */
    private fun konorApps(): ActivityController<KonorAppsActivity> {
        val ctl = Robolectric.buildActivity(KonorAppsActivity::class.java).setup()
        waitUntil(what = "apps") { ctl.get().findViewById<View>(R.id.progressApps).visibility == View.GONE }
        return ctl
    }

    /** Each row as "label: state". */
    private fun KonorAppsActivity.rows() =
        findViewById<RecyclerView>(R.id.rvApps).rows().map { it.texts().take(2).joinToString(": ") }

    /**
     * Takes the first ListView in the window and every SwitchCompat in view order. The tests treat
     * the first switch as per-app and the second as bypass.
     */
    private fun perApp(intent: android.content.Intent? = null): Triple<ListView, List<SwitchCompat>, ActivityController<PerAppProxyActivity>> {
        val ctl = Robolectric.buildActivity(PerAppProxyActivity::class.java, intent).setup()
        val list = ctl.get().window.decorView.first<ListView>()
        waitUntil(what = "installed apps") { list.adapter != null }
        return Triple(list, ctl.get().window.decorView.all().filterIsInstance<SwitchCompat>(), ctl)
    }

    /**
     * Labels of the checked items.
     */
    private fun ListView.checked() = (0 until adapter.count).filter { isItemChecked(it) }.map { adapter.getItem(it) }

    /**
     * Clicks the row whose label matches. first throws if no row has that label.
     */
    private fun ListView.tap(label: String) {
        val i = (0 until adapter.count).first { adapter.getItem(it) == label }
        performItemClick(adapter.getView(i, null, this), i, i.toLong())
    }

    @Test
    fun appsChosenInBypassModeAreShownAsDirectAndLeavingSendsOneRestart() {
        val ctl = konorApps()
        // btnAdvanced starts the advanced screen. The list is paused first, as it would be when
        // the user leaves it.
        ctl.get().findViewById<View>(R.id.btnAdvanced).performClick()
        ctl.pause()
        val (list, switches) = perApp(shadowOf(ctl.get()).nextStartedActivity)
        // Clicks both switches, turning per-app and bypass on.
        switches.forEach { it.performClick() }   // per-app on, bypass mode on
        list.tap("Alpha")
        // On resume, the list re-reads the settings and shows the bypassed Alpha as direct.
        ctl.resume()
        assertEquals(listOf("Alpha: напрямую", "Beta: через Конор"), ctl.get().rows())
        assertEquals(0, restarts())
        ctl.pause()
        // The restart goes out when the list is left, not when it is resumed.
        assertEquals(1, restarts())
    }

    @Test
    fun resetTogglesSmartModeAndSearchStoreWhatTheySay() {
        // Per-app is on with bypass off, so the set acts as an allow-list, and the simple screen
        // shows it through the manual card.
        MmkvManager.encodeSettings("pref_per_app_proxy", true)
        MmkvManager.encodeSettings("pref_per_app_proxy_set", mutableSetOf(beta))   // allow-list from the advanced screen
        val ctl = konorApps()
        val a = ctl.get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cardManual).visibility)
        assertEquals(listOf("Alpha: ручная настройка", "Beta: ручная настройка"), a.rows())

        // Reset turns bypass on, turns per-app off and empties the set.
        a.findViewById<View>(R.id.btnResetManual).performClick()
        assertEquals(View.GONE, a.findViewById<View>(R.id.cardManual).visibility)
        assertTrue(MmkvManager.decodeSettingsBool("pref_bypass_apps"))
        assertFalse(MmkvManager.decodeSettingsBool("pref_per_app_proxy"))
        assertEquals(emptySet<String>(), MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set"))
        assertEquals(listOf("Alpha: через Конор", "Beta: через Конор"), a.rows())

        val rv = a.findViewById<RecyclerView>(R.id.rvApps)
        // Tapping Beta turns per-app back on and stores Beta in the set.
        rv.rows()[1].performClick()
        assertEquals("Beta: напрямую", a.rows()[1])
        assertTrue(MmkvManager.decodeSettingsBool("pref_per_app_proxy"))
        assertEquals(setOf(beta), MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set"))

        a.findViewById<View>(R.id.btnModeAll).performClick()
        // Reading with a default of true proves that false was actually stored.
        assertFalse(MmkvManager.decodeSettingsBool("konor_smart_ru", true))
        assertTrue(a.findViewById<TextView>(R.id.tvModeHint).text.startsWith("Весь трафик идёт через Конор"))

        val search = a.findViewById<EditText>(R.id.etSearch)
        search.setText("zzz")
        assertEquals(0, rv.adapter!!.itemCount)
        // The search matches ignoring case: "ALP" finds Alpha.
        search.setText("ALP")
        assertEquals(listOf("Alpha: через Конор"), a.rows())

        ctl.pause()
        ctl.resume()
        ctl.pause()   // the second visit changed nothing
        // The two leaves, one after the changes and one after an unchanged visit, add up to one
        // restart.
        assertEquals(1, restarts())
    }

    @Test
    fun bypassSetAndRowsFollowEachOther() {
        MmkvManager.encodeSettings("pref_per_app_proxy", true)
        MmkvManager.encodeSettings("pref_bypass_apps", true)
        MmkvManager.encodeSettings("pref_per_app_proxy_set", mutableSetOf(beta))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.itemPerApp).performClick()
        val (list, switches, ctl) = perApp(shadowOf(settings).nextStartedActivity)
        // Both switches are on, and their text uses konor_text_primary.
        assertEquals(listOf(true, true), switches.map { it.isChecked })
        switches.forEach { assertEquals(ContextCompat.getColor(app, R.color.konor_text_primary), it.currentTextColor) }
        assertEquals(listOf("Beta"), list.checked())
        // Tapping Beta unchecks it and tapping Alpha checks it, which leaves only alpha in the
        // set.
        list.tap("Beta")
        list.tap("Alpha")
        assertEquals(setOf(alpha), MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set"))
        ctl.pause()   // leaving after a change restarts the running core, once
        assertEquals(1, restarts())
        ctl.resume().pause()   // a visit without a change sends nothing
        assertEquals(1, restarts())

        switches[0].performClick()   // per-app off: the set stays, nothing bypasses
        // The default of true proves that false was stored.
        assertFalse(MmkvManager.decodeSettingsBool("pref_per_app_proxy", true))
        assertEquals(listOf("Alpha: через Конор", "Beta: через Конор"), konorApps().get().rows())
        switches[0].performClick()
        switches[1].performClick()   // bypass off: the set is an allow-list, hand-made
        val a = konorApps().get()
        assertEquals(listOf("Alpha: ручная настройка", "Beta: ручная настройка"), a.rows())
        // In manual mode, tapping Alpha leaves the set as {alpha} and keeps bypass off.
        a.findViewById<RecyclerView>(R.id.rvApps).rows()[0].performClick()
        assertEquals(setOf(alpha), MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set"))
        assertFalse(MmkvManager.decodeSettingsBool("pref_bypass_apps", true))
    }
}
