/*
 * Robolectric tests that drive the settings screen, the onboarding pager and the "what's new"
 * screen with real taps on views and on the latest AlertDialog. Each test then checks two things:
 * the value that was stored (the "konor_prefs" and "konor_whats_new" preferences and the MMKV
 * settings) and the summary text the screen shows. Every activity is built fresh with
 * buildActivity(...).setup(). When a screen starts another, the test follows it by passing
 * nextStartedActivity into the next buildActivity call. The theme test resets the process-wide
 * default night mode in a finally block.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.KonorTest
import com.belvetec.ang.R
import com.belvetec.ang.UiSteps.app
import com.belvetec.ang.UiSteps.press
import com.belvetec.ang.UiSteps.signIn
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.consumer.ConsumerMainActivity
import com.belvetec.ang.ui.consumer.KonorApiClient
import com.belvetec.ang.ui.consumer.OnboardingActivity
import com.belvetec.ang.ui.consumer.SettingsActivity
import com.belvetec.ang.ui.consumer.WhatsNewActivity
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings, onboarding and "what's new": the screens around the first start. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : KonorTest() {

    /**
     * setup() runs create, start and resume, so the views are bound and their listeners set before
     * any tap.
     */
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    /**
     * Reads the summary TextView under a row. The id must resolve to a TextView, or the cast
     * fails.
     */
    private fun SettingsActivity.value(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * performClick runs the row's click listener as a user tap would. The Boolean it returns is
     * not used.
     */
    private fun SettingsActivity.tap(id: Int) = findViewById<android.view.View>(id).performClick()

    @Test
    fun killSwitchFragmentationReportAndThemeAreStoredAndApplied() {
        signIn(stub)
        val s = settings()
        // Confirming the kill-switch dialog does three things at once: it stores kill_switch=true,
        // it opens the system VPN settings screen (action android.net.vpn.SETTINGS), and it
        // changes the summary to "Включён".
        s.tap(R.id.itemKillSwitch)
        dialog().press(BUTTON_POSITIVE)
        assertTrue(s.getSharedPreferences("konor_prefs", Context.MODE_PRIVATE).getBoolean("kill_switch", false))
        assertEquals("android.net.vpn.SETTINGS", shadowOf(s).nextStartedActivity.action)
        assertEquals("Включён", s.value(R.id.tvKillSwitchValue))

        s.tap(R.id.itemFragment)
        dialog().press(BUTTON_POSITIVE)
        assertTrue(MmkvManager.decodeSettingsBool("pref_fragment_enabled"))
        // restarts() counts every restart broadcast sent to the service since the test began.
        // Exactly 1 means turning fragmentation on asked for one core restart, and the kill-switch
        // step before it asked for none.
        assertEquals(1, restarts())
        assertEquals("Включена — для нестабильной сети", s.value(R.id.tvFragmentValue))

        s.tap(R.id.itemReport)
        // The report dialog is found by searching its decor view for the title text. The
        // first<EditText>() call below throws if the dialog has no text field, so that line works
        // as an assertion on its own.
        assertTrue(dialog().window!!.decorView.texts().contains("Сообщить о проблеме"))
        assertEquals("Отправить", dialog().getButton(BUTTON_POSITIVE).text)
        dialog().window!!.decorView.first<EditText>()
        dialog().dismiss()

        // AppCompatDelegate's default night mode is static and outlives this test, so the finally
        // block puts it back to follow-system even if an assertion fails.
        try {
            s.tap(R.id.itemTheme)
            // Item 1 of the theme list is the one this test expects to mean light mode: both the
            // stored value and the applied mode become MODE_NIGHT_NO.
            dialog().choose(1)
            dialog().press(BUTTON_POSITIVE)
            assertEquals(AppCompatDelegate.MODE_NIGHT_NO, s.getSharedPreferences("konor_prefs", Context.MODE_PRIVATE).getInt("theme_mode", 0))
            assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
            assertEquals("Светлая", s.value(R.id.tvThemeValue))
        } finally {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    @Test
    fun dnsTakesAListedServerACustomOneAndAnEmptiedFieldFallsBackToTheDefault() {
        val s = settings()
        s.tap(R.id.itemDns)
        // Item 1 of the DNS list is stored as its DoH URL, and the summary shows that same URL
        // unchanged.
        dialog().choose(1)
        dialog().press(BUTTON_POSITIVE)
        assertEquals("https://1.1.1.1/dns-query", MmkvManager.decodeSettingsString("pref_remote_dns"))
        assertEquals("https://1.1.1.1/dns-query", s.value(R.id.tvDnsValue))

        for ((typed, stored, shown) in listOf(Triple("9.9.9.9", "9.9.9.9", "9.9.9.9"),
                Triple("", "https://dns.google/dns-query", "По умолчанию (8.8.8.8)"))) {
            s.tap(R.id.itemDns)
            dialog().choose(4)   // "Свой DNS…" (already chosen the second time)
            // The first positive press confirms the list choice and opens a second dialog with an
            // EditText. The press after setText saves the typed value.
            dialog().press(BUTTON_POSITIVE)
            dialog().window!!.decorView.first<EditText>().setText(typed)
            dialog().press(BUTTON_POSITIVE)
            assertEquals(stored, MmkvManager.decodeSettingsString("pref_remote_dns"))
            assertEquals(shown, s.value(R.id.tvDnsValue))
        }
    }

    @Test
    fun instructionReplaysOnboardingWithCloseAndLeavesTheDoneFlag() {
        val s = settings()
        // Opening the instruction from settings starts onboarding in replay mode. After three
        // "next" taps the last page's button reads "Закрыть". Closing there must not set the
        // onboarding-done flag, which this test never sets itself.
        s.tap(R.id.itemInstruction)
        val ob = Robolectric.buildActivity(OnboardingActivity::class.java, shadowOf(s).nextStartedActivity).setup().get()
        val next = ob.findViewById<Button>(R.id.btnNext)
        repeat(3) { next.performClick() }
        assertEquals("Закрыть", next.text)
        next.performClick()
        assertTrue(ob.isFinishing)
        assertFalse(KonorApiClient.isOnboardingDone(app))
    }

    @Test
    fun onboardingOnFirstLaunchGoesThroughFourPagesAndDoesNotComeBack() {
        // With no done flag stored, the main screen starts onboarding by itself. It has four
        // pages: three "Далее" taps, then "Начать" on the last page.
        val main = Robolectric.buildActivity(ConsumerMainActivity::class.java).setup().get()
        val ob = Robolectric.buildActivity(OnboardingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val next = ob.findViewById<Button>(R.id.btnNext)
        repeat(3) {
            assertEquals("Далее", next.text)
            next.performClick()
        }
        assertEquals("Начать", next.text)
        next.performClick()
        assertTrue(ob.isFinishing)
        assertTrue(KonorApiClient.isOnboardingDone(app))
        // After "Начать" the flag is set, so a newly built main screen starts no activity: neither
        // onboarding nor "what's new".
        assertNull(shadowOf(Robolectric.buildActivity(ConsumerMainActivity::class.java).setup().get()).nextStartedActivity)
    }

    @Test
    fun whatsNewShowsOnceAfterAnUpdateWithTheVersionAndLatestNews() {
        KonorApiClient.setOnboardingDone(app)
        // A seen code one below the current VERSION_CODE stands for an app that has just been
        // updated.
        app.getSharedPreferences("konor_whats_new", Context.MODE_PRIVATE).edit()
            .putInt("seen_version_code", BuildConfig.VERSION_CODE - 1).apply()
        listOf("Первая", "Вторая", "Третья", "Четвёртая").forEach { stub.addNews(it, "") }
        val main = Robolectric.buildActivity(ConsumerMainActivity::class.java).setup().get()
        val shown = shadowOf(main).nextStartedActivity
        assertEquals(WhatsNewActivity::class.java.name, shown.component?.className)
        val wn = Robolectric.buildActivity(WhatsNewActivity::class.java, shown).setup().get()
        assertEquals("Что нового в версии ${BuildConfig.VERSION_NAME}", wn.findViewById<TextView>(R.id.tvVersion).text)
        val list = wn.findViewById<LinearLayout>(R.id.listNews)
        // The news loads asynchronously from the stub, so the test waits. Four posts are added but
        // three rows appear, and the first row ends with the post added last.
        waitUntil(what = "news") { list.childCount == 3 }
        assertTrue(list.getChildAt(0).texts().single().endsWith("Четвёртая"))
        wn.findViewById<Button>(R.id.btnGo).performClick()
        assertTrue(wn.isFinishing)
        // Pressing btnGo finishes the screen, and a fresh main screen no longer opens "what's
        // new", so it is shown only once per update.
        assertNull(shadowOf(Robolectric.buildActivity(ConsumerMainActivity::class.java).setup().get()).nextStartedActivity)
    }

    @Test
    fun whatsNewIsDueOnlyAfterAnUpgrade() {
        val p = app.getSharedPreferences("konor_whats_new", Context.MODE_PRIVATE)
        fun seen(v: Int) = p.edit().putInt("seen_version_code", v).commit()
        // With no stored record, shouldShow is false both before and after onboarding. An explicit
        // 0 counts as an older version, so it returns true.
        assertFalse(WhatsNewActivity.shouldShow(app))        // a new install, onboarding not passed
        KonorApiClient.setOnboardingDone(app)
        assertFalse(WhatsNewActivity.shouldShow(app))        // ...and it stays quiet after onboarding
        seen(0)
        assertTrue(WhatsNewActivity.shouldShow(app))         // from a version that kept no record
        seen(BuildConfig.VERSION_CODE - 1)
        assertTrue(WhatsNewActivity.shouldShow(app))
        seen(BuildConfig.VERSION_CODE + 1)
        assertFalse(WhatsNewActivity.shouldShow(app))       // a downgrade
        // The seen code was committed as VERSION_CODE + 1, yet after the shouldShow call it reads
        // as the current VERSION_CODE. The check itself rewrites the record after a downgrade.
        assertEquals(BuildConfig.VERSION_CODE, p.getInt("seen_version_code", 0))
    }
}
