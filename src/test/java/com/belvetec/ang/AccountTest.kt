package com.belvetec.ang

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.EditText
import com.belvetec.ang.UiSteps.PASSWORD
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
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.consumer.ConsumerMainActivity
import com.belvetec.ang.ui.consumer.EmailLoginActivity
import com.belvetec.ang.ui.consumer.KonorApiClient
import com.belvetec.ang.ui.consumer.SettingsActivity
import java.time.Duration
import java.time.Instant
import konor.stub.endSubscription
import konor.stub.subscribeUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Telegram and e-mail sign-in, the name, the token check on resume, sign-out. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : KonorTest() {

    private fun main() = Robolectric.buildActivity(ConsumerMainActivity::class.java).setup()

    /** Clicks "Войти через Telegram" and returns the login code of the bot link the app opened. */
    private fun requestTelegramCode(main: ConsumerMainActivity, telegramApp: Boolean = true): String {
        main.binding.btnTelegramLogin.performClick()
        var link: Intent? = null
        waitUntil(what = "bot link") { link = startedBy(main) { it.action == Intent.ACTION_VIEW && it.data != null }; link != null }
        val code = stub.latestCode()
        val expected = if (telegramApp) "tg://resolve?domain=example_vpn_bot&start=auth_$code"
            else "https://t.me/example_vpn_bot?start=auth_$code"
        assertEquals(expected, link!!.dataString)
        return code
    }

    @Test
    fun telegramSignInWelcomesAndTheImportShowsTheSubscription_aRejectedSessionOnRefreshSignsOut() {
        KonorApiClient.setOnboardingDone(app)
        val main = main().get()
        stub.confirmTelegramCode(requestTelegramCode(main), 4242L, "anna_tg")
            .subscribeUntil(Instant.parse("2031-05-23T10:00:00Z"))
        // The screen stays in front all along.
        waitUntil(what = "import") { tick(); toast() == "Импортировано серверов: 8 (подписок: 5)" }
        assertTrue(ShadowToast.showedToast("Добро пожаловать, anna_tg!"))
        assertEquals(4242L, KonorApiClient.getTelegramId(app))
        assertEquals("anna_tg", KonorApiClient.getUsername(app))
        assertEquals(View.GONE, main.binding.btnTelegramLogin.visibility)
        assertEquals(View.VISIBLE, main.binding.btnConnect.visibility)
        assertEquals("VPN выключен", main.binding.tvStatus.text.toString())
        assertEquals("до 23.05.2031", main.binding.tvSubExpiry.text.toString())
        assertEquals("Автовыбор", main.binding.tvLocationName.text.toString())
        // The server no longer takes the session (its signing key changed): "Обновить" says so and signs out.
        stub.reset()
        main.binding.btnRefreshSub.performClick()
        waitUntil(what = "session end") { toast() == "Сессия истекла — войдите заново в настройках" }
        assertEquals(View.VISIBLE, main.binding.btnTelegramLogin.visibility)
        assertEquals(View.GONE, main.binding.btnConnect.visibility)
    }

    @Test
    fun telegramCodeThatExpiresOrIsNeverConfirmedEndsWithItsToast() {
        KonorApiClient.setOnboardingDone(app)
        val main = main().get()
        stub.expireCode(requestTelegramCode(main))
        waitUntil(what = "failure") { tick(); toast() == "Не удалось войти. Попробуйте ещё раз" }
        assertTrue("a new code can be requested", main.binding.btnTelegramLogin.isEnabled)

        // No Telegram app: the link opens t.me in the browser. The code is never confirmed: 60 polls, 2 s apart.
        shadowOf(app).checkActivities(true)
        val browser = ComponentName("browser.app", "browser.app.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
        })
        requestTelegramCode(main, telegramApp = false)
        waitUntil(seconds = 60, what = "timeout") { tick(2_000); toast() == "Время на вход истекло. Запросите новый код" }
        assertFalse(KonorApiClient.isLoggedIn(app))
        assertTrue(main.binding.btnTelegramLogin.isEnabled)
    }

    @Test
    fun emailSignInReturnsToTheMainScreenWithTheConnectControls() {
        stub.addUser("anna@example.org", PASSWORD, "")
        KonorApiClient.setOnboardingDone(app)
        val mainCtl = main()
        val main = mainCtl.get()
        main.binding.btnEmailLogin.performClick()
        mainCtl.pause()
        val login = Robolectric.buildActivity(EmailLoginActivity::class.java, startedBy(main, EmailLoginActivity::class.java)).setup().get()
        login.findViewById<EditText>(R.id.etEmail).setText("anna@example.org")
        login.findViewById<EditText>(R.id.etPassword).setText(PASSWORD)
        login.findViewById<View>(R.id.btnLogin).performClick()
        waitUntil(what = "login") { login.isFinishing }
        assertTrue(KonorApiClient.isLoggedIn(app))
        mainCtl.newIntent(startedBy(login, ConsumerMainActivity::class.java)).resume()
        assertEquals(View.VISIBLE, main.binding.btnConnect.visibility)
        assertEquals(View.GONE, main.binding.btnEmailLogin.visibility)
    }

    @Test
    fun emailFormRefusesBadInputAndAWrongPassword() {
        stub.addUser("anna@example.org", PASSWORD, "")
        val login = Robolectric.buildActivity(EmailLoginActivity::class.java).setup().get()
        val email = login.findViewById<EditText>(R.id.etEmail)
        val password = login.findViewById<EditText>(R.id.etPassword)
        val button = login.findViewById<View>(R.id.btnLogin)
        for (bad in listOf("", "anna.example.org")) {
            email.setText(bad); email.error = null
            password.setText(PASSWORD)
            button.performClick()
            assertEquals("Введите корректный email", email.error)
        }
        email.setText("anna@example.org")
        password.setText("short")
        button.performClick()
        assertEquals("Пароль — минимум 8 символов", password.error)
        password.setText("wrong-pass")
        button.performClick()
        waitUntil(what = "refusal") { toast() == "Неверный email или пароль" }
        assertFalse(login.isFinishing)
    }

    @Test
    fun nameDialogSavesTheNameOnTheStubAndTheScreenGreetsByIt() {
        val user = signIn(stub, "anna.k@example.org")
        user.subscribeUntil(Instant.now().plus(Duration.ofDays(30)))
        val main = main().get()
        waitUntil(what = "name dialog") { dialog().text().contains("Как Конору тебя называть?") }
        val d = dialog()!!
        assertEquals("anna.k", d.input().text.toString())   // the profile's suggested name
        d.input().setText("Аня")
        d.press(BUTTON_POSITIVE)
        waitUntil(what = "greeting") { main.binding.tvWorldTitle.text == "Аня, включаем VPN?" }
        assertEquals("Аня", user.name())
        assertTrue(user.nameChosen())
    }

    @Test
    fun blankNameSendsNothing() {
        val user = signIn(stub)
        main()
        waitUntil(what = "name dialog") { dialog().text().contains("Как Конору тебя называть?") }
        dialog()!!.input().setText("   ")
        dialog()!!.press(BUTTON_POSITIVE)
        settle(1_000)
        assertFalse(user.nameChosen())
        assertEquals("", KonorApiClient.getProfileName(app))
    }

    @Test
    fun tokenCheckOnResumeRefreshesSilentlyOnlyWithAValidToken() {
        val user = stub.addUser("anna@example.org", PASSWORD, "").endSubscription()
        KonorApiClient.setOnboardingDone(app)
        // Expired: no refresh (the subscription fetch of the sign-in screen then ends the session).
        KonorApiClient.saveEmailAuth(app, stub.token(user, Duration.ofSeconds(-60)), user.id(), user.email())
        val stale = main().get()
        waitUntil(what = "session end") { !KonorApiClient.isLoggedIn(app) }
        settle(500)
        assertEquals(View.GONE, stale.binding.cardNoSub.visibility)

        KonorApiClient.saveEmailAuth(app, stub.token(user, Duration.ofDays(1)), user.id(), user.email())
        val fresh = main().get()
        waitUntil(what = "silent refresh") { fresh.binding.cardNoSub.visibility == View.VISIBLE }
        assertEquals("Подписка закончилась. Продлите её, чтобы снова подключаться.", fresh.binding.tvNoSubMessage.text)
        assertEquals("Продлить подписку", fresh.binding.btnBuySubscription.text)
    }

    @Test
    fun signOutFromSettingsClearsTheSessionAndTheManagedSubscriptions() {
        KonorApiClient.setOnboardingDone(app)
        val mainCtl = main()
        val main = mainCtl.get()
        val code = requestTelegramCode(main)
        mainCtl.pause()   // Telegram is in front while the bot confirms
        stub.confirmTelegramCode(code, 4242L, null)   // an account without a username
        // The import asks for the account's subscription; this new account has none yet.
        waitUntil(what = "import") { tick(); toast() == "У вас пока нет подписки" }
        assertTrue(ShadowToast.showedToast("Добро пожаловать, 4242!"))
        mainCtl.resume()
        assertEquals(View.GONE, main.binding.btnTelegramLogin.visibility)
        MmkvManager.encodeSubscription("s1", SubscriptionItem("Конор", "https://sub.primary-host.example/sub/a"))
        MmkvManager.encodeSubscription("s2", SubscriptionItem("Конор: Германия", "https://sub.primary-host.example/sub/a/de1"))
        MmkvManager.encodeSubscription("s3", SubscriptionItem("Своя", "https://example.org/sub"))
        main.binding.btnSettings.performClick()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, startedBy(main, SettingsActivity::class.java)).setup().get()
        settings.findViewById<View>(R.id.itemLogout).performClick()
        dialog()!!.press(BUTTON_POSITIVE)   // "Выйти"
        assertEquals("Вы вышли из аккаунта", toast())
        assertFalse(KonorApiClient.isLoggedIn(app))
        assertEquals(listOf("Своя"), MmkvManager.decodeSubscriptions().map { it.subscription.remarks })
        assertTrue(settings.isFinishing)
        mainCtl.pause().newIntent(startedBy(settings, ConsumerMainActivity::class.java)).resume()
        assertEquals(View.VISIBLE, main.binding.btnTelegramLogin.visibility)
        assertTrue(main.binding.btnTelegramLogin.isEnabled)
        assertEquals(View.VISIBLE, main.binding.btnEmailLogin.visibility)
        assertEquals(View.GONE, main.binding.btnConnect.visibility)
    }

    @Test
    fun subscriptionHeadersAreNullWhenTheFetchFails() {
        val user = stub.addUser("anna@example.org", PASSWORD, "")
            .subscribeUntil(Instant.now().plus(Duration.ofDays(30))).setTraffic("nl1", 100, 200)
        val ok = runBlocking { KonorApiClient.fetchSubscriptionHeaders(user.subscriptionUrl("nl1")) }!!
        assertEquals(100L to 200L, ok.uploadBytes to ok.downloadBytes)
        user.endSubscription()   // the subscription host now answers 403
        assertNull(runBlocking { KonorApiClient.fetchSubscriptionHeaders(user.subscriptionUrl("nl1")) })
        assertNull(runBlocking { KonorApiClient.fetchSubscriptionHeaders("https://sub.primary-host.example:1/none") })
    }
}
