package com.belvetec.ang.handler

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Периодическое обновление подписок (уникальная работа "subscription_updater"). */
object SubscriptionUpdater {

    class UpdateTask(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

        override suspend fun doWork(): Result = TODO("issue 4")
    }
}
