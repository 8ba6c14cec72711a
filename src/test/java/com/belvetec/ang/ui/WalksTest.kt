/*
 * Robolectric tests of the walks tab, which turns the app's received traffic into a daily
 * distance: 100 MB shows as "1,0 км" and 130 MB as "1,3 км". The traffic comes either from the
 * UidTraffic shadow or from KonorWalks.recordToday called directly. The same walks data feeds the
 * main screen's chip, the day grid, the streak line and the badges. Further tests cover the
 * profile card, the subscription line and the invite row, all filled from the stubbed account. The
 * last tests cover the support and news rows, and the news screen's empty text when the feed is
 * empty or failing.
 */
package com.belvetec.ang.ui

import android.net.TrafficStats
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.belvetec.ang.KonorTest
import com.belvetec.ang.R
import com.belvetec.ang.UiSteps.app
import com.belvetec.ang.UiSteps.signIn
import com.belvetec.ang.ui.consumer.BuyActivity
import com.belvetec.ang.ui.consumer.ConsumerMainActivity
import com.belvetec.ang.ui.consumer.KonorApiClient
import com.belvetec.ang.ui.consumer.KonorNewsActivity
import com.belvetec.ang.ui.consumer.KonorWalks
import com.belvetec.ang.ui.consumer.SupportChatActivity
import com.belvetec.ang.ui.consumer.WalksActivity
import java.time.LocalDate
import java.time.ZoneOffset
import konor.stub.subscribeUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The host's traffic counters of the app's uid (Robolectric's own report none). */
@Implements(TrafficStats::class)
class UidTraffic {
    companion object {
        var rx = 0L
        @JvmStatic @Implementation fun getUidRxBytes(uid: Int): Long = rx
        @JvmStatic @Implementation fun getUidTxBytes(uid: Int): Long = 0L
    }
}

@RunWith(RobolectricTestRunner::class)
class WalksTest : KonorTest() {

    /**
     * One MiB in bytes. The recorded metrics and the rx deltas are given in this unit.
     */
    private val mb = 1024L * 1024

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    @Config(shadows = [UidTraffic::class])
    fun chipAndWalksTabShowTheSameWalkAndTheDayIsMarked() {
        returningUser()
        UidTraffic.rx = 7_000_000L
        // The first resume only records the 7,000,000-byte baseline. After 130 MB more, pause()
        // and resume() take a second sample, and the 130 MB delta shows as "1,3 км".
        val mainCtl = Robolectric.buildActivity(ConsumerMainActivity::class.java).setup()   // first sample: the baseline
        UidTraffic.rx += 130 * mb
        mainCtl.pause().resume()
        val main = mainCtl.get()
        assertEquals("1,3 км", main.binding.tvTodayValue.text)

        // In this build the tabSupport tab is the one that starts WalksActivity.
        main.findViewById<View>(R.id.tabSupport).performClick()
        val walks = Robolectric.buildActivity(WalksActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals("1,3 км", text(walks, R.id.tvWalkKm))
        val day = LocalDate.now().dayOfMonth
        val cells = walks.findViewById<View>(R.id.gridDays).all().filterIsInstance<TextView>()
        // Only today's cell gets a contentDescription, in the form "day: distance". The count of 1
        // shows that no other day is marked.
        assertEquals("$day: 1,3 км", cells.first { it.text == "$day" }.contentDescription)
        assertEquals(1, cells.count { it.contentDescription != null })
    }

    @Test
    fun streakCountsDaysInARowAndBadgesFollowTheRecords() {
        val today = LocalDate.now()
        fun walk(daysAgo: Long, megabytes: Long) =
            KonorWalks.recordToday(app, KonorWalks.Metrics(today.minusDays(daysAgo).toString(), megabytes * mb))
        // The recorded days are today with 0 MB, then 1, 2 and 3 days ago, then 5 days ago, with
        // nothing 4 days ago. The streak is 3 because the empty today is skipped and the gap 4
        // days ago ends the count.
        walk(0, 0); walk(1, 50); walk(2, 1200); walk(3, 10); walk(5, 300)
        val ctl = Robolectric.buildActivity(WalksActivity::class.java).setup()
        val w = ctl.get()
        assertEquals("0,0 км", text(w, R.id.tvWalkKm))
        assertEquals("🔥 3 дня подряд", text(w, R.id.tvStreak))   // today without a walk does not break it
        val badges = w.findViewById<LinearLayout>(R.id.layoutBadges).all().filterIsInstance<TextView>()
        // Alpha 1 marks an earned badge and 0.35 one not yet earned. 1200 MB is 12 km in a day,
        // while the total of 1560 MB is only 15,6 km, well short of 100 km.
        assertEquals(listOf(1f, 1f, 0.35f), badges.map { it.alpha })   // first walk, 12 km in a day; not 100 km in all

        // Filling day 4 and giving today 100 MB joins days 0 to 5, so after pause() and resume()
        // the streak is 6 and today shows "1,0 км".
        walk(0, 100); walk(4, 1)
        ctl.pause().resume()
        assertEquals("1,0 км", text(w, R.id.tvWalkKm))
        assertEquals("🔥 6 дней подряд", text(w, R.id.tvStreak))

        // Signed out: no subscription card, and "Войти" leads to the main screen's sign-in.
        assertEquals(View.GONE, w.findViewById<View>(R.id.cardSub).visibility)
        // While signed out, the profile button leads to the main screen, where sign-in happens.
        w.findViewById<View>(R.id.btnProfileAction).performClick()
        assertEquals(ConsumerMainActivity::class.java.name, shadowOf(w).nextStartedActivity.component?.className)
    }

    @Test
    fun profileSubscriptionAndInviteComeFromTheAccount() {
        signIn(stub, "ann@example.com", "Анна")
        val ends = LocalDate.now(ZoneOffset.UTC).plusDays(10)
        // The end is set to noon UTC, 10 days ahead, so the subscription line reads "осталось 10
        // дней" whatever the test's time of day.
        stub.user("ann@example.com").setNameChosen(true).subscribeUntil(ends.atTime(12, 0).toInstant(ZoneOffset.UTC))
        stub.setInviteTexts("Позовите друга", "Неделя бесплатно вам обоим", "Конкурс до пятницы")
        // The subscription and profile are fetched into local state before the screen is built.
        // The invite texts are still loaded after setup, which is why the test waits for them
        // next.
        runBlocking { KonorApiClient.fetchSubscription(app); KonorApiClient.fetchProfile(app) }
        val w = Robolectric.buildActivity(WalksActivity::class.java).setup().get()
        waitUntil(what = "invite texts") { text(w, R.id.tvInviteContest) == "Конкурс до пятницы" }
        assertEquals("Неделя бесплатно вам обоим", text(w, R.id.tvInviteSub))
        assertEquals("Анна", text(w, R.id.tvProfileName))
        // The avatar shows the first letter of the chosen name, and the sign-in line names the
        // method and the email.
        assertEquals("А", text(w, R.id.tvAvatar))
        assertEquals("Вход по почте · ann@example.com", text(w, R.id.tvProfileHow))
        assertEquals(View.GONE, w.findViewById<View>(R.id.btnProfileAction).visibility)
        assertEquals("Подписка до ${ends.dayOfMonth.toString().padStart(2, '0')}.${ends.monthValue.toString().padStart(2, '0')}.${ends.year} · осталось 10 дней",
            text(w, R.id.tvSubLine))
        assertEquals(33, w.findViewById<ProgressBar>(R.id.pbSub).progress)

        w.findViewById<View>(R.id.rowInvite).performClick()
        val invite = shadowOf(w).nextStartedActivity
        assertEquals(BuyActivity::class.java.name, invite.component?.className)
        // The invite row opens BuyActivity at the referrals page. Renew opens it with no
        // EXTRA_NEXT, which is the default page.
        assertEquals("/webapp/referrals", invite.getStringExtra(BuyActivity.EXTRA_NEXT))
        w.findViewById<View>(R.id.btnRenew).performClick()
        assertNull(shadowOf(w).nextStartedActivity.getStringExtra(BuyActivity.EXTRA_NEXT))
    }

    @Test
    fun newsRowShowsTheStubsPostsAndTheSupportRowOpensTheChat() {
        stub.addNews("Серверы в Турции", "https://t.me/konor/1")
        stub.addNews("Конор 2.0.5 вышел", "")
        val w = Robolectric.buildActivity(WalksActivity::class.java).setup().get()
        val rows = w.findViewById<LinearLayout>(R.id.listRows)
        // Row 0 of the list opens the support chat and row 1 opens the news screen.
        rows.getChildAt(0).performClick()
        assertEquals(SupportChatActivity::class.java.name, shadowOf(w).nextStartedActivity.component?.className)
        rows.getChildAt(1).performClick()
        val news = Robolectric.buildActivity(KonorNewsActivity::class.java, shadowOf(w).nextStartedActivity).setup().get()
        val list = news.findViewById<LinearLayout>(R.id.listNews)
        waitUntil(what = "news cards") { list.childCount == 2 }
        // Cards come newest first: the post added second is in card 0. The post that has a link
        // ends with "Открыть в Telegram".
        assertTrue(list.getChildAt(0).texts().contains("Конор 2.0.5 вышел"))
        assertEquals(listOf("Серверы в Турции", "Открыть в Telegram"), list.getChildAt(1).texts().takeLast(2))
        assertEquals(View.GONE, news.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun emptyOrFailedNewsFeedShowsTheEmptyText() {
        // down=false means the feed is empty because no news was added. down=true means the API
        // fails. Both must hide the progress, show tvEmpty and add no cards.
        for (down in listOf(false, true)) {
            stub.apiDown(down)
            val news = Robolectric.buildActivity(KonorNewsActivity::class.java).setup().get()
            waitUntil(what = "news loaded") { news.findViewById<View>(R.id.progress).visibility == View.GONE }
            assertEquals(View.VISIBLE, news.findViewById<View>(R.id.tvEmpty).visibility)
            assertEquals(0, news.findViewById<LinearLayout>(R.id.listNews).childCount)
        }
    }
}
