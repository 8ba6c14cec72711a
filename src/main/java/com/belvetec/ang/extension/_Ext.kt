package com.belvetec.ang.extension

import android.content.Context
import android.widget.Toast
import java.util.Locale

private val RU = Locale.forLanguageTag("ru")

fun Context.toast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/** Скорость в байтах в секунду → «12 Б/с», «340 КБ/с», «1,2 МБ/с». */
fun Long.toSpeedString(): String = when {
    this < 1024L -> "$this Б/с"
    this < 1024L * 1024 -> "${this / 1024} КБ/с"
    this < 1024L * 1024 * 1024 -> String.format(RU, "%.1f МБ/с", this / (1024.0 * 1024))
    else -> String.format(RU, "%.1f ГБ/с", this / (1024.0 * 1024 * 1024))
}
