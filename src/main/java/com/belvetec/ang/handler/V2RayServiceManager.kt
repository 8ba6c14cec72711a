package com.belvetec.ang.handler

import android.content.Context

/** Запуск и остановка VPN-сервиса с ядром. */
object V2RayServiceManager {

    fun startVService(ctx: Context): Unit = TODO("issue 8")

    fun stopVService(ctx: Context): Unit = TODO("issue 8")

    /** Поднят ли VPN сейчас (блокирующий вызов, для IO). */
    fun probeVpnUp(): Boolean = TODO("issue 8")
}
