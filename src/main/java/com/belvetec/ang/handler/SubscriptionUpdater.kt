package com.belvetec.ang.handler

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.belvetec.ang.ui.consumer.KonorApiClient
import com.belvetec.ang.ui.consumer.KonorAutoSelect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Периодическое обновление подписок (уникальная работа "subscription_updater"). */
object SubscriptionUpdater {

    class UpdateTask(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

        /** Обновляет подписки с автообновлением, затем держит авто-группу в ладу с основной подпиской. */
        override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
            val subs = MmkvManager.decodeSubscriptions()
            subs.filter { it.subscription.autoUpdate }
                .forEach { AngConfigManager.updateConfigViaSub(it) }
            // Основная подписка — по сохранённому адресу, иначе по названию (как на главном экране).
            val subUrl = KonorApiClient.getSubscriptionUrl(applicationContext)
            val primary = subs.firstOrNull { !subUrl.isNullOrBlank() && it.subscription.url == subUrl }
                ?: subs.firstOrNull { it.subscription.remarks == "Конор" || it.subscription.remarks == "KonorVPN" }
            KonorAutoSelect.ensure(primary?.guid)
            Result.success()
        }
    }
}
