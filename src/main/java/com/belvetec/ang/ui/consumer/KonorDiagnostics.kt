package com.belvetec.ang.ui.consumer

import android.content.Context

/** Диагностика для отчёта о проблеме. */
object KonorDiagnostics {

    /** Текст диагностики для отчёта; может собираться до минуты. */
    suspend fun build(ctx: Context, reason: String?): String = TODO("issue 6")

    /** Принимает ли локальный инбаунд ядра соединения. */
    fun coreListening(): Boolean = TODO("issue 8")
}
