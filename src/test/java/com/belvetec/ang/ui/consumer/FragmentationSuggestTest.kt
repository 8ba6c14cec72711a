package com.belvetec.ang.ui.consumer

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import com.belvetec.ang.KonorTest
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.MessageUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FragmentationSuggestTest : KonorTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun enableTurnsFragmentationOnAndRestartsTheServiceNotNowAndSwipeOnlyRemove() {
        // What the running VPN service hears on its action.
        val toService = mutableListOf<Int>()
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { toService += intent.getIntExtra("key", 0) }
        }, IntentFilter(MessageUtil.ACTION_SERVICE), ContextCompat.RECEIVER_NOT_EXPORTED)

        KonorSuggestNotifier.showFragmentationSuggest(app)
        notifications.getNotification(4242).actions.first { it.title == "Не сейчас" }.actionIntent.send()
        waitUntil(what = "dismissed") { notifications.size() == 0 }
        KonorSuggestNotifier.showFragmentationSuggest(app)
        notifications.getNotification(4242).deleteIntent.send()
        waitUntil(what = "swiped") { notifications.size() == 0 }
        assertFalse(MmkvManager.decodeSettingsBool("pref_fragment_enabled"))
        assertEquals(emptyList<Int>(), toService)

        KonorSuggestNotifier.showFragmentationSuggest(app)
        notifications.getNotification(4242).actions.first { it.title == "Включить" }.actionIntent.send()
        waitUntil(what = "enabled") { notifications.size() == 0 && toService.isNotEmpty() }
        assertTrue(MmkvManager.decodeSettingsBool("pref_fragment_enabled"))
        assertEquals(listOf(MessageUtil.MSG_STATE_RESTART), toService)
    }
}
