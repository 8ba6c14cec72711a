package com.belvetec.ang.handler

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import com.belvetec.ang.util.Utils
import java.io.File
import java.io.IOException
import java.security.SecureRandom

object SettingsManager {

    // Режим работы: "VPN" (по умолчанию) — весь трафик через VpnService; иначе — только прокси.
    private const val PREF_MODE = "pref_mode"
    private const val MODE_VPN = "VPN"

    // Учётные данные локальных SOCKS/HTTP-инбаундов ядра.
    private const val PREF_LOCAL_PROXY_USER = "pref_local_proxy_user"
    private const val PREF_LOCAL_PROXY_PASS = "pref_local_proxy_pass"

    private val GEO_FILES = listOf("geosite.dat", "geoip.dat")

    fun isVpnMode(): Boolean = (MmkvManager.decodeSettingsString(PREF_MODE) ?: MODE_VPN) == MODE_VPN

    /**
     * Копирует geo-базы из assets в [Utils.userAssetPath], если их там ещё нет.
     * Файл пишется во временный и переименовывается, чтобы недописанная копия не считалась готовой.
     */
    fun initAssets(ctx: Context, assets: AssetManager) {
        val dir = Utils.userAssetPath(ctx)
        for (name in GEO_FILES) {
            val target = File(dir, name)
            if (target.length() > 0L) continue
            val tmp = File(dir, "$name.tmp")
            try {
                assets.open(name).use { input -> tmp.outputStream().use { input.copyTo(it) } }
                if (!tmp.renameTo(target)) tmp.delete()
            } catch (e: IOException) {
                Log.w("com.example.konorvpn", "Konor: cannot copy $name from assets", e)
                tmp.delete()
            }
        }
    }

    /** Пользователь и пароль локальных инбаундов: создаются один раз и хранятся в настройках. */
    @Synchronized
    fun getLocalProxyAuth(): Pair<String, String>? {
        val user = MmkvManager.decodeSettingsString(PREF_LOCAL_PROXY_USER)
        val pass = MmkvManager.decodeSettingsString(PREF_LOCAL_PROXY_PASS)
        if (!user.isNullOrEmpty() && !pass.isNullOrEmpty()) return user to pass
        val auth = randomHex(8) to randomHex(16)
        MmkvManager.encodeSettings(PREF_LOCAL_PROXY_USER, auth.first)
        MmkvManager.encodeSettings(PREF_LOCAL_PROXY_PASS, auth.second)
        return auth
    }

    private fun randomHex(bytes: Int): String =
        ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
