/*
 * Finds the stored subscription by guid and reloads its servers. Then, on the main thread, it
 * reports the count and refreshes the selected server and connected screen.
 */
package com.belvetec.ang.ui.consumer

import com.belvetec.ang.extension.toast
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ConsumerMainActivity.importSubscriptionAdded(subId: String) {
    // An unknown subId returns at once, with no toast and no UI refresh.
    val cache = MmkvManager.decodeSubscriptions().firstOrNull { it.guid == subId } ?: return
    val count = AngConfigManager.updateConfigViaSub(cache)
    withContext(Dispatchers.Main) {
        toast("Подписка добавлена ($count серверов)")
        updateSelectedServer()
        showConnectedUi()
    }
}
