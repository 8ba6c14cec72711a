/*
 * Shows the two fragmentation notifications: a report that fragmentation was already turned on
 * automatically, and a suggestion to turn it on with "Enable" and "Not now" buttons. Each show
 * method first calls ensureChannel, then builds its PendingIntents, builds the notification on the
 * same channel and posts it under FragmentationSuggestReceiver.NOTIFICATION_ID. Button presses and
 * swipe-away go as broadcasts to FragmentationSuggestReceiver, while tapping the body opens
 * ConsumerMainActivity.
 */
package com.belvetec.ang.ui.consumer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.belvetec.ang.R

/**
 * Редкие подсказки — ненавязчивое уведомление.
 * Канал создаём лениво, на Android 7 и ниже он не нужен.
 */
object KonorSuggestNotifier {
    /**
     * Keep this ID stable: ensureChannel looks the channel up by it and returns early once it
     * exists.
     */
    private const val CHANNEL_ID = "konor_suggestions"
    private const val CHANNEL_NAME = "Подсказки"

    /** Сообщить, что фрагментация уже включена автоматически. */
    fun showFragmentationEnabled(context: Context) {
        // Must run before notify, because from Android 8 a notification posted to a channel that
        // does not exist is not shown.
        ensureChannel(context)
        val open = Intent(context, ConsumerMainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 4 must differ from code 3 in showFragmentationSuggest. Both wrap equal
        // intents to ConsumerMainActivity, so the same code would give back one shared
        // PendingIntent. Android 12+ requires an explicit mutability flag, here FLAG_IMMUTABLE.
        val openPending = PendingIntent.getActivity(
            context,
            4,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_paw_24dp)
            .setContentTitle("Включили защиту от блокировок")
            .setContentText(
                "Провайдер мешал соединению — Конор включил фрагментацию и переподключился"
            )
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "Провайдер мешал соединению, поэтому Конор сам включил фрагментацию и " +
                    "переподключился. Выключить можно в настройках."
            ))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(openPending)
            .build()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Both notifications share NOTIFICATION_ID, so each replaces the other rather than stacking.
        manager.notify(FragmentationSuggestReceiver.NOTIFICATION_ID, notification)
    }

    /** Предложить включить фрагментацию. */
    fun showFragmentationSuggest(context: Context) {
        ensureChannel(context)
        // Enable and dismiss target the same receiver class, so the action string is what tells
        // them apart there.
        val enable = Intent(context, FragmentationSuggestReceiver::class.java)
            .setAction("com.squickme.konorvpn.action.FRAGMENT_ENABLE")
        val enablePending = PendingIntent.getBroadcast(
            context,
            1,
            enable,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val dismiss = Intent(context, FragmentationSuggestReceiver::class.java)
            .setAction("com.squickme.konorvpn.action.FRAGMENT_DISMISS")
        // This one PendingIntent serves both the "Не сейчас" button and setDeleteIntent, so
        // swiping the notification away counts as dismissing it.
        val dismissPending = PendingIntent.getBroadcast(
            context,
            2,
            dismiss,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val open = Intent(context, ConsumerMainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val openPending = PendingIntent.getActivity(
            context,
            3,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // setAutoCancel only removes the notification when its body is tapped.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_paw_24dp)
            .setContentTitle("Соединение нестабильное")
            .setContentText("Включить фрагментацию для обхода блокировок?")
            .setStyle(NotificationCompat.BigTextStyle().bigText(
                "Мы заметили, что подключение нестабильное. Фрагментация поможет обойти " +
                    "блокировки оператора. Это безопасно и можно отключить в настройках."
            ))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setAutoCancel(true)
            .setContentIntent(openPending)
            .setDeleteIntent(dismissPending)
            .addAction(R.drawable.ic_paw_24dp, "Включить", enablePending)
            .addAction(R.drawable.ic_delete_24dp, "Не сейчас", dismissPending)
            .build()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(FragmentationSuggestReceiver.NOTIFICATION_ID, notification)
    }

    private fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26. On older versions the builder ignores
        // CHANNEL_ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Once the channel exists, the values below are never applied again. Changing the name,
        // importance or visibility here does not alter a channel that was already created.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Редкие подсказки про настройки соединения"
            // VISIBILITY_PRIVATE hides the text on a secure lock screen. setShowBadge(false) keeps
            // these hints from putting a badge on the launcher icon.
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }
}
