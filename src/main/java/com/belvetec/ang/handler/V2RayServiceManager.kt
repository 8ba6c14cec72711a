package com.belvetec.ang.handler

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.belvetec.ang.service.V2RayVpnService
import com.belvetec.ang.ui.consumer.KonorDiagnostics
import com.belvetec.ang.util.MessageUtil
import konor.core.ProxyCore

/** Запуск и остановка VPN-сервиса с ядром. */
object V2RayServiceManager {

    // Ядро одно на процесс: его запускает и останавливает V2RayVpnService.
    internal val proxyCore = ProxyCore()

    /** Конфиг, с которым работает ядро; null — ядро остановлено. */
    @Volatile
    var coreConfig: String? = null
        private set

    fun startVService(ctx: Context) {
        ContextCompat.startForegroundService(ctx, Intent(ctx, V2RayVpnService::class.java))
    }

    fun stopVService(ctx: Context) {
        MessageUtil.sendMsg2Service(ctx, MessageUtil.MSG_STATE_STOP, "")
    }

    /** Поднят ли VPN сейчас (блокирующий вызов, для IO). */
    fun probeVpnUp(): Boolean = isRunning() && KonorDiagnostics.coreListening()

    fun isRunning(): Boolean = proxyCore.isRunning

    /** Запускает ядро с конфигом выбранного сервера и, в режиме VPN, с TUN [tunFd]; null — запущено, иначе причина отказа. */
    @Synchronized
    fun startCore(tunFd: Int? = null): String? {
        stopCore()
        val guid = MmkvManager.getSelectServer().orEmpty()
        val config = CoreConfig.build(guid) ?: return "Нет конфигурации для выбранного сервера"
        return try {
            proxyCore.start(config, tunFd)
            coreConfig = config
            null
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
    }

    @Synchronized
    fun stopCore() {
        proxyCore.stop()
        coreConfig = null
    }
}
