/*
 * Hides the progress bar and picks a toast from the failure's message text; auth failures also log
 * out and refresh the auth state.
 */
package com.belvetec.ang.ui.consumer

import android.view.View
import com.belvetec.ang.extension.toast

internal fun ConsumerMainActivity.handleImportError(e: Throwable) {
    binding.progressBar.visibility = View.GONE
    when {
        // These are substring checks on the message, so a null message skips both branches and
        // lands in else.
        e.message?.let { it.contains("401") || it.contains("expired") } == true -> {
            KonorApiClient.logout(this)
            toast("Ошибка авторизации, войдите снова")
            updateAuthState()
        }
        e.message?.let { it.contains("UnknownHost") || it.contains("timeout") } == true -> {
            toast("Нет интернета")
        }
        else -> {
            toast("Сервер недоступен. Попробуйте позже")
        }
    }
}
