package com.belvetec.ang.ui.consumer

import android.content.Context
import android.content.Intent
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.MessageUtil

/**
 * Auto-enables Xray's fragmentation setting. Skipped if it is already on,
 * and rate-limited between successive auto-enables.
 */
object FlakyWatchdog {

    private const val THROTTLE_MS = 24L * 60 * 60 * 1_000

    private const val KEY_LAST_SUGGESTED = "konor_flaky_last_suggested_at"

    /**
     * Returns true if the toggle was flipped this call. The service is
     * notified by broadcast and the user gets a notification.
     */
    fun maybeAutoEnable(context: Context): Boolean {
        val alreadyOn = MmkvManager.decodeSettingsBool("pref_fragment_enabled", false)
        if (alreadyOn) return false

        val now = System.currentTimeMillis()
        val last = MmkvManager.decodeSettingsLong(KEY_LAST_SUGGESTED, 0L)
        if (now - last < THROTTLE_MS) return false
        MmkvManager.encodeSettings(KEY_LAST_SUGGESTED, now)

        MmkvManager.encodeSettings("pref_fragment_enabled", true)
        context.sendBroadcast(
            Intent("com.squickme.konorvpn.action.service").apply {
                `package` = context.packageName
                putExtra("key", MessageUtil.MSG_STATE_RESTART)
            },
        )
        KonorSuggestNotifier.showFragmentationEnabled(context)
        return true
    }
}
