/*
 * Refreshes the selected server only when some servers arrived. Unless silent, it shows a toast
 * chosen by session expiry and server count.
 */
package com.belvetec.ang.ui.consumer

import com.belvetec.ang.extension.toast

internal fun ConsumerMainActivity.showSubscriptionResult(count: Int, silent: Boolean, sessionExpired: Boolean) {
    if (count > 0) updateSelectedServer()
    if (!silent) {
        // E.g. an expired session with count 3 gives the combined message, while count 0 without
        // expiry gives the failure message.
        val message = when {
            sessionExpired && count > 0 -> "Серверы обновлены ($count). Сессия истекла: чтобы видеть срок подписки, войдите заново"
            sessionExpired -> "Сессия истекла — войдите заново в настройках"
            count > 0 -> "Серверы обновлены ($count)"
            else -> "Не удалось обновить"
        }
        toast(message)
    }
}
