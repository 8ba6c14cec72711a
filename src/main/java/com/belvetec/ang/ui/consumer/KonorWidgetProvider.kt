/*
 * Draws the home-screen widget and decides what a tap does. Each draw reads current facts: the VPN
 * state kept in the companion, login, the last subscription check and expiry. KonorWidgetState
 * turns these into a mode, a layout and texts, which go into square or row RemoteViews. The
 * service pushes states through onVpnStateChanged and account code calls refresh, and both lead to
 * a redraw of every widget instance on the main looper. In ON and CONNECTING modes a tap sends
 * ACTION_STOP back to this receiver, which stops the VPN service.
 */
package com.belvetec.ang.ui.consumer

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.RemoteViews
import com.belvetec.ang.R
import com.belvetec.ang.handler.V2RayServiceManager
import java.time.LocalDate

/**
 * Виджет Конора на домашнем экране: макет по размеру ячейки, тексты из [KonorWidgetState],
 * нажатие делает то, что обещает описание.
 */
class KonorWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // System update requests redraw each listed instance with current facts.
        appWidgetIds.forEach { draw(context, appWidgetManager, it) }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // A resize changes min width and height, so the layout may switch.
        draw(context, appWidgetManager, appWidgetId)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The stop action is handled here. Every other action goes to AppWidgetProvider's
        // dispatch, which calls onUpdate and the other callbacks.
        if (intent.action == ACTION_STOP) V2RayServiceManager.stopVService(context)
        else super.onReceive(context, intent)
    }

    companion object {
        /**
         * Used both in the broadcast intent and in onReceive, so the two must stay equal.
         */
        private const val ACTION_STOP = "com.squickme.konorvpn.action.WIDGET_STOP"

        /**
         * Volatile because the service may write it from another thread while draws read it on
         * main. It lives only in process memory, so a new process starts at DISCONNECTED until the
         * service reports again.
         */
        @Volatile
        private var vpnState = VpnState.DISCONNECTED

        /** VPN-сервис сообщает каждое своё состояние: CONNECTING, CONNECTED, DISCONNECTED. */
        fun onVpnStateChanged(ctx: Context, state: VpnState) {
            // Stored before refresh so that the posted draw sees the new state.
            vpnState = state
            refresh(ctx)
        }

        /**
         * Перерисовать все виджеты. Можно звать из любого потока: рисуем на главном, по фактам
         * на момент отрисовки, поэтому последняя перерисовка всегда видит последние факты.
         */
        fun refresh(ctx: Context) {
            // The posted runnable holds the application context, not the caller's.
            val app = ctx.applicationContext
            // Always posted, even when already on main, so the draw runs later with the facts of
            // that moment.
            Handler(Looper.getMainLooper()).post {
                val manager = AppWidgetManager.getInstance(app)
                manager.getAppWidgetIds(ComponentName(app, KonorWidgetProvider::class.java))
                    .forEach { draw(app, manager, it) }
            }
        }

        private fun draw(ctx: Context, manager: AppWidgetManager, widgetId: Int) {
            val facts = WidgetFacts(
                running = vpnState == VpnState.CONNECTED,
                connecting = vpnState == VpnState.CONNECTING,
                loggedIn = KonorApiClient.isLoggedIn(ctx),
                subscription = KonorWidgetAccount.subscription(),
                expiresAt = KonorApiClient.getExpiresAt(ctx),
            )
            // Today is passed as a yyyy-MM-dd string.
            val mode = KonorWidgetState.mode(facts, LocalDate.now().toString())
            // getInt returns 0 for a missing size option.
            val options = manager.getAppWidgetOptions(widgetId)
            val layout = KonorWidgetState.layoutFor(
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
            )
            // The square layout shows only the short status. The row layout gets a title, the
            // status and an optional chip.
            val views = if (layout == WidgetLayout.SQUARE) {
                RemoteViews(ctx.packageName, R.layout.widget_konor_square).apply {
                    setTextViewText(R.id.widget_status, KonorWidgetState.shortStatus(mode))
                }
            } else {
                RemoteViews(ctx.packageName, R.layout.widget_konor_row).apply {
                    setTextViewText(R.id.widget_title, KonorWidgetState.title(mode))
                    setTextViewText(
                        R.id.widget_status,
                        KonorWidgetState.status(mode, facts.subscription == WidgetSubscription.NEVER),
                    )
                    // Фишка «Включить» — только там, где нажатие включает, и не в узкой строке.
                    val chip = mode == WidgetMode.OFF && layout != WidgetLayout.ROW_NARROW
                    setViewVisibility(R.id.widget_chip, if (chip) View.VISIBLE else View.GONE)
                }
            }
            // Applied to whichever layout was built.
            views.setContentDescription(R.id.widget_dog, KonorWidgetState.dogDescription(mode))
            views.setOnClickPendingIntent(R.id.background, tapIntent(ctx, mode))
            // Replaces the previous views of this instance.
            manager.updateAppWidget(widgetId, views)
        }

        private fun tapIntent(ctx: Context, mode: WidgetMode): PendingIntent {
            // UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
            val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            // Свой код запроса на каждый режим, чтобы интенты разных режимов не сливались.
            val code = 10 + mode.ordinal
            val main = Intent(ctx, ConsumerMainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            return when (mode) {
                WidgetMode.ON, WidgetMode.CONNECTING -> PendingIntent.getBroadcast(
                    ctx, code, Intent(ctx, KonorWidgetProvider::class.java).setAction(ACTION_STOP), flags
                )
                // The konor_connect extra is set only for OFF.
                WidgetMode.OFF -> PendingIntent.getActivity(ctx, code, main.putExtra("konor_connect", true), flags)
                WidgetMode.NEED_LOGIN -> PendingIntent.getActivity(ctx, code, main, flags)
                // With no subscription, a tap opens the purchase screen.
                WidgetMode.NO_SUB -> PendingIntent.getActivity(
                    ctx, code, Intent(ctx, BuyActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags
                )
            }
        }
    }
}
