package com.belvetec.ang.ui.consumer

import android.content.Context

/** Диагностика для отчёта о проблеме. */
object KonorDiagnostics {

    /** Текст диагностики для отчёта; может собираться до минуты. */
    suspend fun build(ctx: Context, reason: String?): String = TODO("issue 6")

    /** Принимает ли локальный инбаунд ядра соединения. */
    fun coreListening(): Boolean {
        // Первый инбаунд с портом из конфига, с которым работает ядро.
        val inbound = com.belvetec.ang.util.JsonUtil.parseString(com.belvetec.ang.handler.V2RayServiceManager.coreConfig)
            ?.getAsJsonArray("inbounds")
            ?.firstOrNull { it.isJsonObject && it.asJsonObject.has("port") }?.asJsonObject
            ?: return false
        return try {
            java.net.Socket().use { it.connect(java.net.InetSocketAddress("127.0.0.1", inbound.get("port").asInt), 1_500) }
            true
        } catch (e: Exception) {
            false
        }
    }
}
