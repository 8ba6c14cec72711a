package com.belvetec.ang.ui.consumer

import android.view.View
import com.belvetec.ang.extension.toast

/**
 * Полинг получил успешный authResult.
 *
 * Убираем UI ожидания, активируем кнопку входа, приветствуем пользователя
 * и обновляем состояние авторизации.
 */
internal class AuthSuccessUi(private val activity: ConsumerMainActivity, private val authResult: KonorApiClient.AuthResult) {
    suspend operator fun invoke() {
        activity.binding.progressBar.visibility = View.GONE
        activity.binding.layoutAuthWaiting.visibility = View.GONE
        activity.binding.btnTelegramLogin.isEnabled = true

        activity.toast("Добро пожаловать, @${authResult.username}!")
        activity.updateAuthState()
    }
}
