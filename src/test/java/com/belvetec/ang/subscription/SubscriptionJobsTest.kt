/*
 * Drives ConsumerMainActivity under Robolectric against the stub backend to check subscription
 * handling end to end. This covers the first import after sign-in, the cards for a missing or
 * ended subscription, the refresh button with the API up and down, deep-link imports, the traffic
 * card, and the WorkManager periodic update. The helpers sign a user in, build the activity
 * through setup, and poll with waitUntil for toasts and view text, because imports and refreshes
 * finish asynchronously. remarksOf finds a subscription by its remarks and reads back the remarks
 * of its stored servers.
 */
package com.belvetec.ang.subscription

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.belvetec.ang.KonorTest
import com.belvetec.ang.UiSteps
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.consumer.ConsumerMainActivity
import com.belvetec.ang.ui.consumer.KonorAutoSelect
import java.time.Duration
import java.time.Instant
import konor.stub.Server
import konor.stub.User
import konor.stub.endSubscription
import konor.stub.subscribeUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * Subscriptions from the main screen with the backend stand-in: first import, no or ended
 * subscription, refresh, deep link, traffic card and the periodic update.
 */
@RunWith(RobolectricTestRunner::class)
class SubscriptionJobsTest : KonorTest() {

    /**
     * A getter, so each use reads the current application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Passing null leaves the user without a subscription. The default gives one that ends 30 days
     * from now.
     */
    private fun signIn(until: Instant? = Instant.now().plus(Duration.ofDays(30))): User =
        UiSteps.signIn(stub, "ann@example.org", "Аня").subscribeUntil(until).setNameChosen(true)

    /**
     * setup runs create, start and resume, so the screen begins its loads straight away.
     */
    private fun open(intent: Intent? = null): ActivityController<ConsumerMainActivity> =
        Robolectric.buildActivity(ConsumerMainActivity::class.java, intent).setup()

    /** Signs in and waits for the first import (by default "Конор" + 4 server accesses, 8 servers). */
    private fun signInAndImport(
        toast: String = "Импортировано серверов: 8 (подписок: 5)",
    ): Pair<User, ActivityController<ConsumerMainActivity>> {
        // Signs in before opening the screen, so the screen starts with a session.
        val user = signIn()
        val controller = open()
        // Waits for the toast, then for the expiry line, then for the first refresh, so every
        // caller starts from a settled screen.
        waitUntil(what = "import toast") { ShadowToast.showedToast(toast) }
        waitUntil(what = "screen refresh") { controller.get().binding.tvSubExpiry.text.startsWith("до ") }
        waitForFirstRefresh(controller.get())
        return user to controller
    }

    private fun remarksOf(subRemarks: String): List<String> {
        // first throws if no stored subscription has these remarks.
        val sub = MmkvManager.decodeSubscriptions().first { it.subscription.remarks == subRemarks }
        return MmkvManager.decodeServerList(sub.guid).map { MmkvManager.decodeServerConfig(it)!!.remarks }
    }

    @Test
    fun firstImportAfterSignIn() {
        val (user, controller) = signInAndImport()
        val b = controller.get().binding
        // Takes the yyyy-MM-dd prefix of the instant and reverses its parts into dd.MM.yyyy.
        val expiry = user.expiresAt().toString().substring(0, 10).split("-").reversed().joinToString(".")
        assertEquals("до $expiry", b.tvSubExpiry.text.toString())
        assertEquals("Автовыбор", b.tvLocationName.text.toString())
        assertEquals(
            listOf("Конор", "Конор: Нидерланды", "Конор: Германия", "Конор: Финляндия", "Конор: Россия"),
            MmkvManager.decodeSubscriptions().map { it.subscription.remarks },
        )
        // The five subscriptions have five distinct URLs.
        assertEquals(5, MmkvManager.decodeSubscriptions().map { it.subscription.url }.distinct().size)
        assertEquals(listOf("🇳🇱 Нидерланды", "🇩🇪 Германия", "🇫🇮 Финляндия", "🇷🇺 Россия"), remarksOf("Конор"))
        // Exactly one auto group exists, and it is the selected server.
        val groups = MmkvManager.decodeAllServerList().filter { KonorAutoSelect.isAuto(it) }
        assertEquals(1, groups.size)
        assertEquals(groups.single(), MmkvManager.getSelectServer())
    }

    @Test
    fun noSubscriptionAndEndedSubscription() {
        // With no subscription, the screen shows the no-subscription card with the buy label and
        // hides the info card.
        signIn(until = null)
        val b = open().get().binding
        waitUntil(what = "no-subscription card") { b.cardNoSub.visibility == View.VISIBLE }
        assertEquals("Купить подписку", b.btnBuySubscription.text.toString())
        assertEquals(View.GONE, b.cardSubInfo.visibility)

        // Ending the subscription and reopening the screen shows the renew message and label and
        // leaves no stored subscriptions.
        stub.user("ann@example.org").endSubscription()
        val ended = open().get().binding
        waitUntil(what = "renew card") { ended.tvNoSubMessage.text.startsWith("Подписка закончилась") }
        assertEquals(View.VISIBLE, ended.cardNoSub.visibility)
        assertEquals("Продлить подписку", ended.btnBuySubscription.text.toString())
        assertTrue(MmkvManager.decodeSubscriptions().isEmpty())
    }

    @Test
    fun refreshButtonOnlineThenWithApiDown() {
        val (_, controller) = signInAndImport()
        val b = controller.get().binding
        // The first import has the main subscription with 4 servers plus four accesses with one
        // server each, 8 in all. Removing ru1 leaves 3 + 3 = 6 servers in 4 subscriptions.
        stub.removeServer("ru1")
        b.btnRefreshSub.performClick()
        waitUntil(what = "refresh toast") { ShadowToast.showedToast("Подписки обновлены (6 серверов)") }
        assertEquals(MmkvManager.decodeSubscriptions().joinToString("\n"), 4, MmkvManager.decodeSubscriptions().size)

        // pl1 appears while the API is down. The cached refresh gives the main subscription 4
        // servers plus the 3 accesses, which is the 7 in the toast.
        stub.addServer(Server.of("pl1", "PL", "Польша", "pl1.primary-host.example", 2087))
        stub.apiDown(true)
        b.btnRefreshSub.performClick()
        // The API is unreachable: the four stored subscriptions are read from their own URLs.
        waitUntil(what = "cached refresh toast") { ShadowToast.showedToast("Серверы обновлены (7)") }
        assertTrue(remarksOf("Конор").contains("🇵🇱 Польша"))
        // Waits for the button to be re-enabled, so the test ends with the refresh finished.
        waitUntil(what = "button back") { b.btnRefreshSub.isEnabled }
    }

    @Test
    fun deepLinkImportsOnlyAllowedHttpsLinks() {
        // Builds a VIEW intent for the app's sub deep link, with the subscription URL in the url
        // parameter.
        fun link(encodedUrl: String) = Intent(Intent.ACTION_VIEW, Uri.parse("konorvpn://sub?url=$encodedUrl"))
        val url = stub.serveSubscription(stub.servers().take(2).joinToString("\n") { it.link() })
        // Uri.encode escapes the whole URL, so it arrives as one query value.
        val b = open(link(Uri.encode(url))).get().binding
        waitUntil(what = "added toast") { ShadowToast.showedToast("Подписка добавлена (2 серверов)") }
        waitUntil(what = "background refresh") { b.btnRefreshSub.isEnabled }
        val sub = MmkvManager.decodeSubscriptions().single()
        assertEquals(url, sub.subscription.url)
        assertEquals(2, MmkvManager.decodeServerList(sub.guid).size)

        // The three rejected links are a host that is not allowed, plain http, and a malformed
        // escape. Uri.encode(bad, "%") leaves % unescaped, so %zz reaches the app broken.
        for (bad in listOf("https://evil.example/sub", "http://sub.primary-host.example/sub", "$url%zz")) {
            ShadowToast.reset()
            open(link(Uri.encode(bad, "%")))
            assertTrue(bad, ShadowToast.showedToast("Неверная ссылка"))
        }
        // After the rejections, only the first URL is still stored.
        assertEquals(listOf(url), MmkvManager.decodeSubscriptions().map { it.subscription.url })
    }

    @Test
    fun trafficCardOfAServerAccess() {
        val (user, controller) = signInAndImport()
        // 512 shl 20 is 512 MiB used, and 5 shl 30 is a 5 GiB limit, both on fi1.
        user.setTraffic("fi1", 512L shl 20, 5L shl 30)
        val b = controller.get().binding
        // The user picks the Finland server access and comes back to the main screen, which
        // refreshes the subscriptions in the background.
        val fi = MmkvManager.decodeSubscriptions().first { it.subscription.remarks == "Конор: Финляндия" }
        // single: the access holds exactly one server.
        val picked = MmkvManager.decodeServerList(fi.guid).single()
        MmkvManager.setSelectServer(picked)
        controller.pause().resume()
        // The resume's refresh re-imports the access under a new server guid. The wait passes once
        // the selection has moved from picked to that server, which is the only one in the access.
        waitUntil(what = "card with total") {
            b.tvTrafficInfo.text.toString() == "5.5 ГБ из 50 ГБ" && MmkvManager.getSelectServer() != picked &&
                MmkvManager.decodeServerList(fi.guid) == listOf(MmkvManager.getSelectServer())
        }
        assertEquals(View.VISIBLE, b.cardTraffic.visibility)
        // 5.5 of 50 is 11 percent.
        assertEquals(11, b.pbTraffic.progress)
        UiSteps.settle(200)   // the card's other loads from the resume land, and the button is back
        waitUntil(what = "background refresh") { b.btnRefreshSub.isEnabled }

        // A limit of 0 on fi1 shows as unlimited after the refresh.
        stub.setServers(stub.servers().map { if (it.code() == "fi1") it.withTrafficLimit(0) else it })
        b.btnRefreshSub.performClick()
        waitUntil(what = "card without total") { b.tvTrafficInfo.text.toString() == "5.5 ГБ из ∞" }
    }

    @Test
    fun periodicWorkerRefreshesAutoUpdateSubscriptions() {
        // SynchronousExecutor runs work inline. The test WorkManager has to be initialised before
        // sign-in schedules the updater.
        val config = Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, config)
        // Keeping only nl1 and ru1 gives 2 servers in the main subscription plus 2 accesses: 4
        // servers in 3 subscriptions.
        val (nl1, ru1) = stub.servers().let { it[0] to it[3] }
        stub.setServers(listOf(nl1, ru1))
        signInAndImport("Импортировано серверов: 4 (подписок: 3)")
        assertEquals(null, KonorAutoSelect.autoGuid())   // one real server: no group yet
        // single: exactly one work item is registered under that unique name.
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("subscription_updater").get().single()

        stub.setServers(listOf(nl1, Server.of("us1", "US", "США", "us1.primary-host.example", 2443), ru1))
        // Marking the constraints, the initial delay and the period as met makes the periodic work
        // run now.
        val driver = WorkManagerTestInitHelper.getTestDriver(ctx)!!
        driver.setAllConstraintsMet(work.id)
        driver.setInitialDelayMet(work.id)
        driver.setPeriodDelayMet(work.id)
        // Passes once the main subscription lists the three servers in the served order and the
        // selection is the auto group.
        waitUntil(what = "servers refreshed and group made") {
            remarksOf("Конор") == listOf("🇳🇱 Нидерланды", "🇺🇸 США", "🇷🇺 Россия") &&
                KonorAutoSelect.isAuto(MmkvManager.getSelectServer())
        }
    }
}
