package com.belvetec.ang.ui.consumer

import android.content.Context
import com.belvetec.ang.handler.MmkvManager

/**
 * Сообщения виджету о смене аккаунта, даты окончания и результата проверки подписки.
 * Вызывается и из IO-корутин KonorApiClient.
 */
object KonorWidgetAccount {
    private const val KEY_SUBSCRIPTION = "konor_widget_subscription"

    fun onAccountChanged(ctx: Context) {
        // Итог проверки подписки относился к прежнему аккаунту.
        MmkvManager.encodeSettings(KEY_SUBSCRIPTION, null as String?)
        KonorWidgetProvider.refresh(ctx)
    }

    fun onExpiryChanged(ctx: Context) {
        KonorWidgetProvider.refresh(ctx)
    }

    fun onSubscriptionChecked(ctx: Context, hasSubscription: Boolean) {
        val result = when {
            hasSubscription -> WidgetSubscription.ACTIVE
            // Как на главном экране: известная дата окончания — подписка была и закончилась.
            !KonorApiClient.getExpiresAt(ctx).isNullOrBlank() -> WidgetSubscription.ENDED
            else -> WidgetSubscription.NEVER
        }
        MmkvManager.encodeSettings(KEY_SUBSCRIPTION, result.name)
        KonorWidgetProvider.refresh(ctx)
    }

    /** Итог последней проверки подписки; UNKNOWN, пока проверки не было. */
    internal fun subscription(): WidgetSubscription =
        MmkvManager.decodeSettingsString(KEY_SUBSCRIPTION)?.let { WidgetSubscription.valueOf(it) }
            ?: WidgetSubscription.UNKNOWN
}
