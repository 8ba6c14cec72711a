package com.belvetec.ang

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belvetec.ang.service.V2RayVpnService
import com.belvetec.ang.ui.all
import com.belvetec.ang.ui.consumer.KonorApiClient
import java.time.Duration
import konor.stub.StubBackend
import konor.stub.User
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowView

/** Steps shared by the tests: what a user and the host do and see. */
object UiSteps {
    const val PASSWORD = "secret-pass"

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** An e-mail account on the stub, signed in by the app's own login and the save EmailLoginActivity does. */
    fun signIn(stub: StubBackend, email: String = "anna@example.org", name: String = ""): User {
        val user = stub.addUser(email, PASSWORD, name)
        val login = runBlocking { KonorApiClient.loginWithEmail(email, PASSWORD) }.getOrThrow()
        KonorApiClient.saveEmailAuth(app, login.token, login.userId, login.email)
        KonorApiClient.setOnboardingDone(app)
        return user
    }

    /** Lets [ms] of main-looper time pass (delays and polls of the screens). */
    fun tick(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper for [ms] of real time, for answers that are not expected to come. */
    fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    /** Every text of a shown dialog: title, message and the labels of its visible buttons. */
    fun Dialog?.text(): String = this?.window?.decorView?.let { root ->
        root.all().filter { it is TextView && it.isShown }.joinToString("\n") { (it as TextView).text }
    }.orEmpty()

    fun Dialog.input(): EditText = window!!.decorView.all().filterIsInstance<EditText>().first()

    /** Presses a dialog button; AlertDialog hands the click to its listener through the main looper. */
    fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The first activity [activity] started that matches (others on the way are skipped), or null. */
    fun startedBy(activity: Activity, match: (Intent) -> Boolean): Intent? =
        generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull(match)

    fun startedBy(activity: Activity, cls: Class<*>): Intent =
        startedBy(activity) { it.component?.className == cls.name } ?: error("${cls.simpleName} not started")

    /** The host before a connect: notifications allowed, no VpnService.Builder calls recorded. */
    fun vpnHost() {
        ShadowVpnBuilder.reset()
        // The connected ring pulses forever: Robolectric's own animation runner would keep the
        // looper busy, so view animations run the real way (only when drawn, which never happens).
        ShadowView.setUseRealViewAnimations(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** The host: answers the VPN consent yes, then creates and starts the service the app started. */
    fun host(a: Activity, consent: Boolean = true): V2RayVpnService {
        if (consent) {
            val ask = consentRequests(a).first()
            shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null)
        }
        val started = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(V2RayVpnService::class.java, started).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    // Activities started for a result (the VPN consent); plain starts carry request code -1.
    fun consentRequests(a: Activity) =
        generateSequence { shadowOf(a).nextStartedActivityForResult }.filter { it.requestCode >= 0 }
}
