package com.belvetec.ang.ui.consumer

import android.view.View
import com.belvetec.ang.extension.toast

/**
 * Время ожидания авторизации вышло.
 *
 * Убираем UI ожидания, показываем тост. Пользователь может попробовать снова.
 */
internal class AuthTimeoutUi(private val activity: ConsumerMainActivity) {
    suspend operator fun invoke() {
        activity.binding.progressBar.visibility = View.GONE
        activity.binding.layoutAuthWaiting.visibility = View.GONE
        activity.binding.btnTelegramLogin.isEnabled = true
        activity.toast("Время авторизации истекло")
    }
}
