/*
 * Hides the progress bar and auth-waiting layout and re-enables the login button once polling
 * stops; it shows the timeout toast only when the shared attempts counter reached 60.
 */
package com.belvetec.ang.ui.consumer

import android.view.View
import com.belvetec.ang.extension.toast
import kotlin.jvm.internal.Ref

/**
 * Полинг закончился.
 *
 * Если счётчик попыток дошёл до 60 — показываем таймаут.
 */
internal class AuthPollEndUi(private val activity: ConsumerMainActivity, private val attempts: Ref.IntRef) {
    suspend operator fun invoke() {
        activity.binding.progressBar.visibility = View.GONE
        activity.binding.layoutAuthWaiting.visibility = View.GONE
        activity.binding.btnTelegramLogin.isEnabled = true

        // The counter is read through the shared Ref, so this sees the poller's final count: 59
        // ends silently, while 60 or more shows the toast.
        if (attempts.element >= 60) {
            activity.toast("Время авторизации истекло")
        }
    }
}
