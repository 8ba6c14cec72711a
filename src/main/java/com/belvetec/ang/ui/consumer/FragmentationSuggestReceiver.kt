package com.belvetec.ang.ui.consumer

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.MessageUtil

/**
 * Handles the enable / dismiss actions of the fragmentation notification.
 *
 *   - Enable: turn the fragmentation setting on, then notify the service
 *     by broadcast.
 *   - Dismiss: just clear the notification.
 */
class FragmentationSuggestReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_ENABLE -> {
                MmkvManager.encodeSettings("pref_fragment_enabled", true)
                context.sendBroadcast(
                    Intent("com.squickme.konorvpn.action.service").apply {
                        `package` = context.packageName
                        putExtra("key", MessageUtil.MSG_STATE_RESTART)
                    }
                )
            }
            ACTION_DISMISS -> { /* notification dismissed below */ }
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        nm?.cancel(NOTIFICATION_ID)
    }

    companion object {
        const val NOTIFICATION_ID = 4242
        const val ACTION_ENABLE = "com.squickme.konorvpn.action.FRAGMENT_ENABLE"
        const val ACTION_DISMISS = "com.squickme.konorvpn.action.FRAGMENT_DISMISS"
    }
}
