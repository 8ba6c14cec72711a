/*
 * Reloads a cached subscription's servers and reselects the server whose remarks match the one
 * chosen before. Then, on the main thread, it reports the count and refreshes the UI.
 */
package com.belvetec.ang.ui.consumer

import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.extension.toast
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Обновление существующей подписки с восстановлением ранее выбранного сервера по имени
internal suspend fun ConsumerMainActivity.importSubscriptionUpdate(cached: SubscriptionCache, prevSelectedRemarks: String?) {
    val count = AngConfigManager.updateConfigViaSub(cached)
    // Matching is by remarks text, so the first server with that name wins. With blank remarks or
    // no match, setSelectServer is not called.
    if (!prevSelectedRemarks.isNullOrBlank()) {
        val targetGuid = MmkvManager.decodeAllServerList().firstOrNull { guid ->
            MmkvManager.decodeServerConfig(guid)?.remarks == prevSelectedRemarks
        }
        if (targetGuid != null) MmkvManager.setSelectServer(targetGuid)
    }
    withContext(Dispatchers.Main) {
        toast("Подписка обновлена ($count серверов)")
        updateSelectedServer()
        showConnectedUi()
    }
}
