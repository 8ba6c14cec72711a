package com.belvetec.ang

import android.app.Application
import androidx.work.Configuration

/**
 * Приложение. [application] — для кода без своего Context (MmkvManager, KonorCustomConfig).
 *
 * Манифесты библиотек не сливаются, поэтому стартового провайдера WorkManager нет: WorkManager
 * инициализируется по первому запросу с конфигурацией отсюда ([Configuration.Provider]).
 */
class AngApplication : Application(), Configuration.Provider {

    companion object {
        lateinit var application: AngApplication
    }

    override fun onCreate() {
        super.onCreate()
        application = this
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
