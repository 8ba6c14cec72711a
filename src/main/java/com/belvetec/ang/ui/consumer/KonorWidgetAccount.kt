package com.belvetec.ang.ui.consumer

import android.content.Context

/**
 * Сообщения виджету о смене аккаунта, даты окончания и результата проверки подписки.
 * Вызывается и из IO-корутин KonorApiClient.
 */
object KonorWidgetAccount {

    fun onAccountChanged(ctx: Context) {
        // issue 7: redraw widgets
    }

    fun onExpiryChanged(ctx: Context) {
        // issue 7: redraw widgets
    }

    fun onSubscriptionChecked(ctx: Context, hasSubscription: Boolean) {
        // issue 7: redraw widgets
    }
}
