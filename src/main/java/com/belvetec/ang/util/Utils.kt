package com.belvetec.ang.util

import android.content.Context
import androidx.core.content.ContextCompat
import java.io.File

object Utils {

    /** Флаги приёмников внутренних broadcast-ов (они всегда адресованы своему пакету). */
    fun receiverFlags(): Int = ContextCompat.RECEIVER_NOT_EXPORTED

    /** Папка с файлами ядра (geosite.dat, geoip.dat); создаётся при первом обращении. */
    fun userAssetPath(ctx: Context): String {
        val dir = File(ctx.filesDir, "assets")
        if (!dir.exists()) dir.mkdirs()
        return dir.absolutePath
    }
}
