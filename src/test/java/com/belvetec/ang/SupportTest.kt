/*
 * Robolectric tests that act as a user on the support chat, the problem report, the purchase page
 * and the update offer, against the stub backend. Each test builds its activity, signs in through
 * the stub where the screen needs an account, and waits on the main looper with waitUntil, tick or
 * settle for the network answers. It then asserts on rows, labels, toasts, dialogs or the intents
 * the activity started. State on the stub, such as ticket messages, the last diagnostics or the
 * offered version, is set before a screen opens and read back afterwards.
 */
package com.belvetec.ang

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.UiSteps.app
import com.belvetec.ang.UiSteps.dialog
import com.belvetec.ang.UiSteps.input
import com.belvetec.ang.UiSteps.press
import com.belvetec.ang.UiSteps.settle
import com.belvetec.ang.UiSteps.signIn
import com.belvetec.ang.UiSteps.startedBy
import com.belvetec.ang.UiSteps.text
import com.belvetec.ang.UiSteps.tick
import com.belvetec.ang.UiSteps.toast
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.all
import com.belvetec.ang.ui.consumer.BuyActivity
import com.belvetec.ang.ui.consumer.ConsumerMainActivity
import com.belvetec.ang.ui.consumer.KonorApiClient
import com.belvetec.ang.ui.consumer.PaymentLink
import com.belvetec.ang.ui.consumer.SettingsActivity
import com.belvetec.ang.ui.consumer.SupportChatActivity
import com.belvetec.ang.util.MessageUtil
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.HexFormat
import java.util.TimeZone
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Support chat, problem reports, purchase page, update check and install. */
@RunWith(RobolectricTestRunner::class)
class SupportTest : KonorTest() {

    /**
     * MIME type of an APK. The installer intent is picked out of all started activities by this
     * type, so when no intent has it, nothing was handed to an installer.
     */
    private val apkType = "application/vnd.android.package-archive"

    /**
     * Each call builds a fresh activity through setup. The update tests call main() several times
     * to reopen the screen and see whether an offer comes again.
     */
    private fun main() = Robolectric.buildActivity(ConsumerMainActivity::class.java).setup().get()
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun chat() = Robolectric.buildActivity(SupportChatActivity::class.java).setup().get()

    /** The chat row at [i], laid out as the screen shows it. */
    private fun RecyclerView.row(i: Int): View {
        // View holders exist only after layout, so the list is measured at an exact width of 1080
        // and an unspecified height (spec 0), then laid out at that height; without this
        // findViewHolderForAdapterPosition returns null and the !! throws.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
        layout(0, 0, 1080, measuredHeight)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Text of a TextView inside a row, as a String so it can be compared with expected text by
     * equality.
     */
    private fun View.label(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Only VISIBLE counts: GONE and INVISIBLE both give false. This is how a row is checked for
     * showing the support card or the user card.
     */
    private fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Polls for up to 30 seconds until the latest dialog's visible text contains part. With no
     * dialog, text() is empty and the wait goes on; the dialog found is returned.
     */
    private fun waitForDialog(part: String): AlertDialog {
        waitUntil(seconds = 30, what = part) { dialog().text().contains(part) }
        return dialog()!!
    }

    /**
     * A main-frame GET with a gesture, no redirect and no headers, where only the URL varies, so
     * each shouldOverrideUrlLoading result below depends on the URL alone.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    // Support chat

    @Test
    fun chatLoadsTheTicketSendsAMessageAndShowsTheNextSupportReply() {
        // The default zone is JVM-wide, so it is saved here and restored in finally to keep later
        // tests unaffected.
        val zone = TimeZone.getDefault()
        // A fixed zone makes the shown time predictable: the expected HH:mm is formatted from the
        // reply's createdAt in the same zone, so a reply made at 10:15 UTC must read 15:15
        // (UTC+5).
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Yekaterinburg"))
        try {
            val user = signIn(stub)
            // The support message exists before the chat opens, so the first load must give
            // exactly one row.
            val hello = stub.addSupportReply(user, "Здравствуйте! Чем помочь?")
            val chat = chat()
            val list = chat.findViewById<RecyclerView>(R.id.rvMessages)
            waitUntil(what = "ticket") { list.adapter!!.itemCount == 1 }
            val first = list.row(0)
            assertTrue(first.shows(R.id.cardSupport))
            assertFalse(first.shows(R.id.cardUser))
            assertEquals("Здравствуйте! Чем помочь?", first.label(R.id.tvSupportMessage))
            val local = hello.createdAt().atZone(ZoneId.of("Asia/Yekaterinburg"))
            assertEquals(DateTimeFormatter.ofPattern("HH:mm").format(local), first.label(R.id.tvSupportTime))

            val field = chat.findViewById<EditText>(R.id.etMessage)
            val send = chat.findViewById<View>(R.id.btnSend)
            // A whitespace-only message must not be sent: the field keeps its three spaces.
            field.setText("   ")
            send.performClick()
            assertEquals("   ", field.text.toString())   // nothing sent: the field is kept
            field.setText("Не подключается в метро")
            send.performClick()
            // A real send adds a second row, and the stub's ticket then holds support and user in
            // that order.
            waitUntil(what = "sent") { list.adapter!!.itemCount == 2 }
            assertTrue(list.row(1).shows(R.id.cardUser))
            assertEquals("Не подключается в метро", list.row(1).label(R.id.tvUserMessage))
            assertEquals(listOf("support", "user"), user.ticketMessages().map { it.senderRole() })
            // The load and the send must both succeed without any toast.
            assertNull(toast())

            // A reply added on the stub appears only through the chat's polling. Each loop moves
            // looper time by 1 s, so the delayed poll gets to run.
            stub.addSupportReply(user, "Включите фрагментацию в настройках")
            waitUntil(what = "reply") { tick(1_000); list.adapter!!.itemCount == 3 }
            assertEquals("Включите фрагментацию в настройках", list.row(2).label(R.id.tvSupportMessage))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    // Problem report

    @Test
    fun reportFromSettingsUploadsTheDiagnosticsAndARepeatIsRefused() {
        val user = signIn(stub)
        // A remote DNS setting and a selected VLESS node with a password are set up. The report is
        // later checked to contain the setting and the node's remarks but never the password.
        MmkvManager.encodeSettings("pref_remote_dns", "https://1.1.1.1/dns-query")
        // The local proxy credentials are read now so that both halves can be checked as absent
        // from the report.
        val proxyAuth = SettingsManager.getLocalProxyAuth()!!
        val node = ProfileItem(EConfigType.VLESS).apply {
            remarks = "🇳🇱 Нидерланды"; server = "nl1.primary-host.example"; serverPort = "8443"
            password = "8d6f0c52-4a53-4c4e-9b4e-1f1c2a3b4c5d"
        }
        MmkvManager.setSelectServer(MmkvManager.encodeServerConfig("", node))
        val settings = settings()
        settings.findViewById<View>(R.id.itemReport).performClick()
        dialog()!!.input().setText("Не подключается в метро")
        dialog()!!.press(BUTTON_POSITIVE)   // "Отправить"
        val sent = waitForDialog("Отчёт отправлен")
        assertTrue(sent.text().contains("Открыть чат"))
        val diagnostics = stub.lastDiagnostics(user.email())
        assertEquals("Не подключается в метро", diagnostics.text())
        val report = diagnostics.report()
        // The report must hold the Android release followed by a space, the app version, the DNS
        // setting line, the node's remarks, the log header, a reachability line for each of the
        // two hosts and a core line.
        for (part in listOf("Android ${android.os.Build.VERSION.RELEASE} ", "Конор 2.0.5", "pref_remote_dns = https://1.1.1.1/dns-query", "🇳🇱 Нидерланды",
                "== Журнал ==", "app.vpnservice.example:443 — доступен", "nl1.primary-host.example:8443 — доступен", "ядро — ")) {
            assertTrue(part, report.contains(part))
        }
        // The node password, both proxy credentials and the app's JWT must all be kept out of the
        // uploaded report.
        for (secret in listOf(node.password!!, proxyAuth.first, proxyAuth.second, KonorApiClient.getJwt(app)!!)) {
            assertFalse(secret, report.contains(secret))
        }
        // The positive button of the "sent" dialog opens the chat, and startedBy throws if it did
        // not.
        sent.press(BUTTON_POSITIVE)   // "Открыть чат"
        startedBy(settings, SupportChatActivity::class.java)

        // A second report from the same user is refused. The wait ends only on the toast saying
        // the report was already received.
        settings.findViewById<View>(R.id.itemReport).performClick()
        dialog()!!.press(BUTTON_POSITIVE)
        waitUntil(seconds = 30, what = "429") { toast() == "Отчёт уже отправлен — мы его получили" }
    }

    @Test
    fun chatWithoutATicketStaysEmptyItsReportHasNoOpenChatAndSignedOutOnlyExplains() {
        // Signed in, but the stub has no ticket for this user.
        signIn(stub)
        val chat = chat()
        // Real time is let pass, then 3 s of looper time so one poll runs, then real time again.
        // An empty list and no toast show that a missing ticket is not reported as an error.
        settle(1_000)
        tick(3_000)   // one poll
        settle(1_000)
        assertEquals(0, chat.findViewById<RecyclerView>(R.id.rvMessages).adapter!!.itemCount)
        assertNull(toast())
        // The chat's attach button opens the same report dialog. Without a ticket, the "sent"
        // dialog has no "open chat" button.
        chat.findViewById<View>(R.id.btnAttach).performClick()
        dialog()!!.press(BUTTON_POSITIVE)
        assertFalse(waitForDialog("Отчёт отправлен").text().contains("Открыть чат"))

        // After logout, the report item shows only the sign-in explanation, with no input field in
        // the dialog.
        KonorApiClient.logout(app)
        settings().findViewById<View>(R.id.itemReport).performClick()
        assertTrue(dialog().text().contains("Чтобы написать в поддержку, войдите в аккаунт."))
        assertTrue(dialog()!!.window!!.decorView.all().none { it is EditText })
    }

    @Test
    fun reportAfterAFailedStartCutsItsTextsAndAnExpiredSessionIsNamed() {
        val user = signIn(stub).setNameChosen(true)
        main()
        // The reason is a 19-character first line, a line of 500 x's and two newlines. Sending it
        // as a start failure makes the main screen show the failure dialog.
        val reason = "core: start failed\n" + "x".repeat(500) + "\n\n"
        MessageUtil.sendMsg2UI(app, MessageUtil.MSG_STATE_START_FAILURE, reason)
        waitForDialog("Не удалось запустить VPN").press(BUTTON_POSITIVE)   // "Отправить отчёт"
        // The dialog shows 200 of the 500 x's, followed directly by the blank line: the shown
        // error is cut.
        assertTrue(dialog().text().contains("Ошибка: ${"x".repeat(200)}\n\nПриложим диагностику"))
        // 2500 characters are typed but only 2000 arrive at the stub, so the text is cut to 2000.
        dialog()!!.input().setText("я".repeat(2500))
        dialog()!!.press(BUTTON_POSITIVE)
        waitForDialog("Отчёт отправлен")
        val diagnostics = stub.lastDiagnostics(user.email())
        assertEquals("я".repeat(2000), diagnostics.text())
        // The reason sent is its first 300 characters: the 19-character first line, then 281 x's.
        assertEquals(reason.take(300), diagnostics.reason())
        assertTrue(diagnostics.report().contains("Причина: core: start failed"))

        // A token for the same user that expired 60 s ago is saved, so the next report is
        // rejected. The wait ends on the session-expired toast.
        KonorApiClient.saveEmailAuth(app, stub.token(user, Duration.ofSeconds(-60)), user.id(), user.email())
        settings().findViewById<View>(R.id.itemReport).performClick()
        dialog()!!.press(BUTTON_POSITIVE)
        waitUntil(seconds = 30, what = "401") { toast() == "Сессия истекла — войдите в аккаунт заново" }
    }

    // Purchase

    @Test
    fun buyButtonOpensTheShopSignedInWithTheAppToken() {
        signIn(stub).setNameChosen(true)
        val main = main()
        // The buy card and button appear once the stub's answer shows there is no subscription.
        waitUntil(what = "buy card") { main.binding.cardNoSub.isShown && main.binding.btnBuySubscription.isShown }
        assertEquals("Купить подписку", main.binding.btnBuySubscription.text)
        main.binding.btnBuySubscription.performClick()
        // The intent main started is handed to a new BuyActivity, as the system would do.
        val buy = Robolectric.buildActivity(BuyActivity::class.java, startedBy(main, BuyActivity::class.java)).setup().get()
        val web = buy.findViewById<WebView>(R.id.webview)
        val jwt = KonorApiClient.getJwt(app)
        // The shop is opened with the app's JWT, and next carries the path URL-encoded:
        // /webapp/buy becomes %2Fwebapp%2Fbuy.
        assertEquals("https://web.shop.example/webapp/auth/from-app?token=$jwt&next=%2Fwebapp%2Fbuy", shadowOf(web).lastLoadedUrl)
        main.binding.tvWorldChip.performClick()   // the chip "нет подписки" opens the same page
        startedBy(main, BuyActivity::class.java)
        // The app's own auth link is handled (true) and closes the purchase page.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, request("konorvpn://auth")))
        assertTrue(buy.isFinishing)
    }

    @Test
    fun shopLinksGoOutToAppsWithTheirFallbacksAndSignedOutTheShopCloses() {
        // Without an account, BuyActivity shows a toast and finishes during setup.
        val signedOut = Robolectric.buildActivity(BuyActivity::class.java).setup().get()
        assertEquals("Войдите в аккаунт, чтобы открыть страницу покупки", toast())
        assertTrue(signedOut.isFinishing)

        signIn(stub)
        // EXTRA_NEXT chooses the page path and the title shown above it.
        val invite = Intent(app, BuyActivity::class.java).putExtra(BuyActivity.EXTRA_NEXT, "/webapp/referrals")
        val buy = Robolectric.buildActivity(BuyActivity::class.java, invite).setup().get()
        assertEquals("Пригласить друга", buy.findViewById<TextView>(R.id.tvCheckoutTitle).text)
        val web = buy.findViewById<WebView>(R.id.webview)
        assertTrue(shadowOf(web).lastLoadedUrl.endsWith("&next=%2Fwebapp%2Freferrals"))
        val client = shadowOf(web).webViewClient
        fun open(url: String) = client.shouldOverrideUrlLoading(web, request(url))
        val sbp = "https://qr.nspk.ru/AS1000670LSS7DN18SJQDNP4B05KLJL2"
        // This intent: link names a scheme, a package, a component and an encoded browser fallback
        // URL.
        val bank = "intent://pay/1#Intent;scheme=bankapp;package=ru.bank.app;component=ru.bank.app/.Pay;" +
            "S.browser_fallback_url=https%3A%2F%2Fweb.shop.example%2Fwebapp%2Fbuy;end"

        assertTrue(open(sbp))
        // The payment link leaves the WebView as a BROWSABLE intent carrying the same URL.
        val sbpOut = shadowOf(buy).nextStartedActivity
        assertEquals(sbp, sbpOut.dataString)
        assertTrue(sbpOut.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertTrue(open(bank))
        val bankOut = shadowOf(buy).nextStartedActivity
        assertEquals("bankapp://pay/1", bankOut.dataString)
        assertEquals("ru.bank.app", bankOut.`package`)
        assertNull(bankOut.component)   // the page does not pick the activity

        // With checkActivities(true), Robolectric throws ActivityNotFoundException for any start
        // that nothing resolves. This makes the code below take its fallbacks.
        shadowOf(app).checkActivities(true)   // from here no app takes a link …
        // With no handler, false is returned so that the WebView loads the page itself.
        assertFalse(open(sbp))   // … the WebView opens the SBP page itself
        assertTrue(open(bank))
        // The fallback URL is decoded and loaded into the WebView.
        assertEquals("https://web.shop.example/webapp/buy", shadowOf(web).lastLoadedUrl)   // browser fallback
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.bank.app"))
        // A store activity is registered for the package's market link, so that intent resolves.
        shadowOf(app.packageManager).addResolveInfoForIntent(store,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store.app"; name = "store.app.Main" } })
        // An intent: link without a fallback opens the store page for its package.
        assertTrue(open("intent://pay/1#Intent;scheme=bankapp;package=ru.bank.app;end"))
        assertEquals(store.dataString, shadowOf(buy).nextStartedActivity.dataString)   // the store page
        // A custom scheme with no handler and no fallback is still handled, and the user gets a
        // toast.
        assertTrue(open("bank100000000111://pay"))
        assertEquals("Не нашли приложение банка — выберите другой способ оплаты", toast())
    }

    @Test
    fun paymentLinkRoutes() {
        // Scheme and host are compared case-insensitively. A host that only begins with the
        // payment host stays in the page. A null scheme and javascript also stay. Any other scheme
        // goes to APP, even with the payment host.
        assertEquals(PaymentLink.CLOSE, PaymentLink.of("KonorVPN", "auth"))
        assertEquals(PaymentLink.INTENT, PaymentLink.of("intent", null))
        assertEquals(PaymentLink.SBP, PaymentLink.of("https", "QR.nspk.ru"))
        assertEquals(PaymentLink.STAY, PaymentLink.of("https", "qr.nspk.ru.example"))
        assertEquals(PaymentLink.STAY, PaymentLink.of(null, null))
        assertEquals(PaymentLink.STAY, PaymentLink.of("javascript", null))
        assertEquals(PaymentLink.APP, PaymentLink.of("ftp", "qr.nspk.ru"))
        assertEquals(PaymentLink.APP, PaymentLink.of("bank100000000111", "pay"))
    }

    // Update

    @Test
    fun updateDialogDownloadsVerifiesAndStartsTheInstaller() {
        // The third argument marks whether the update is required; here it is optional. The report
        // test shows 2.0.5 installed, so 2.1.0 is newer.
        stub.setVersion("2.1.0", "Быстрее подключение", false)
        KonorApiClient.setOnboardingDone(app)
        val main = main()
        val offer = waitForDialog("Доступно обновление v2.1.0")
        assertTrue(offer.text().contains("Быстрее подключение"))
        assertTrue(offer.text().contains("Позже"))
        offer.press(BUTTON_POSITIVE)   // "Обновить"
        var install: Intent? = null
        // Repeats until the download ends and an intent with the APK type has been started.
        waitUntil(what = "installer") { install = startedBy(main) { it.type == apkType }; install != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        // The APK is served through the file provider under updates, and the read-grant flag lets
        // the installer open it.
        assertEquals("content://com.belvetec.ang.fileprovider/updates/konor-2.1.0.apk", install!!.dataString)
        assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val apk = File(main.cacheDir, "updates/konor-2.1.0.apk")
        // The downloaded file must hash, as hex SHA-256, to the value the stub announced.
        assertEquals(stub.apkSha256(), HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk.readBytes())))
        // Querying the content URI gives a size column equal to the file's length, so the URI
        // points at that file.
        app.contentResolver.query(install!!.data!!, null, null, null, null)!!.use {   // the provider serves that file
            assertTrue(it.moveToFirst())
            assertEquals(apk.length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
    }

    @Test
    fun updateWithAWrongHashInstallsNothing() {
        stub.setVersion("2.1.0", "", false)
        // The stub announces a hash that does not match the file.
        stub.corruptApkHash(true)
        KonorApiClient.setOnboardingDone(app)
        val main = main()
        waitForDialog("Доступно обновление v2.1.0").press(BUTTON_POSITIVE)
        waitUntil(what = "refusal") { toast() == "Файл обновления повреждён — установка отменена" }
        assertNull(startedBy(main) { it.type == apkType })
        // The refused file is deleted from the cache.
        assertFalse(File(main.cacheDir, "updates/konor-2.1.0.apk").exists())
    }

    @Test
    fun updateOffersOnlyNewerVersionsLaterSilencesThatOneAndARequiredOneHasNoLater() {
        KonorApiClient.setOnboardingDone(app)
        // 2.0.4 is older than the installed 2.0.5, so after 5 s of real time there is still no
        // dialog.
        stub.setVersion("2.0.4", "", false)
        main()
        settle(5_000)
        assertNull(dialog())
        // Compared as strings, "10" would come before "5"; the offer proves the parts are compared
        // as numbers.
        stub.setVersion("2.0.10", "", false)   // 10 > 5: the parts compare as numbers
        main()
        waitForDialog("Доступно обновление v2.0.10").press(BUTTON_NEGATIVE)   // "Позже"
        // After "Later", reopening the screen shows no new offer: the latest dialog is still this
        // same object.
        val later = dialog()
        main()
        settle(5_000)
        assertSame(later, dialog())
        stub.setVersion("2.0.11", "", true)
        main()
        // A required update has no "Later" button and cannot be dismissed.
        val required = waitForDialog("Доступно обновление v2.0.11")
        assertFalse(required.text().contains("Позже"))
        assertFalse(shadowOf(required).isCancelable)
    }
}
