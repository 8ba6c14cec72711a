package com.belvetec.ang.ui.consumer

import android.content.Context
import android.net.TrafficStats
import android.os.Process
import java.time.LocalDate
import java.util.Locale

/**
 * «Прогулки»: трафик приложения через VPN за день, пересчитанный в километры
 * (1 км прогулки — это 100 МБ).
 *
 * Счётчики TrafficStats для uid приложения растут с загрузки системы, поэтому за день
 * копятся приращения между замерами; счётчик, ставший меньше прежнего (перезагрузка),
 * просто становится новой точкой отсчёта. Итоги дней хранятся в prefs "konor_walks"
 * под ключом "day_yyyy-MM-dd".
 */
object KonorWalks {

    const val BYTES_PER_KM = 100L * 1024 * 1024

    private const val PREFS = "konor_walks"
    private const val KEY_DAY = "today"             // день, за который копится KEY_DAY_BYTES
    private const val KEY_DAY_BYTES = "today_bytes"
    private const val KEY_LAST_COUNTER = "last_counter"
    private const val KEY_RECORD = "day_"           // + yyyy-MM-dd → байты за день

    private val RU = Locale.forLanguageTag("ru")

    /** Трафик за день [date] (yyyy-MM-dd). */
    data class Metrics(val date: String, val bytes: Long)

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Счётчик трафика приложения (приём + передача); недоступный (< 0) считается нулём. */
    private fun uidBytes(): Long {
        val uid = Process.myUid()
        return TrafficStats.getUidRxBytes(uid).coerceAtLeast(0L) +
            TrafficStats.getUidTxBytes(uid).coerceAtLeast(0L)
    }

    /** Добавляет к сегодняшнему итогу трафик с прошлого замера и возвращает итог дня. */
    @Synchronized
    fun updateToday(ctx: Context): Metrics {
        val p = prefs(ctx)
        val today = LocalDate.now().toString()
        val counter = uidBytes()
        val last = p.getLong(KEY_LAST_COUNTER, -1L)
        // Новый день начинает итог с нуля; приращение с последнего замера идёт в него.
        var bytes = if (p.getString(KEY_DAY, null) == today) p.getLong(KEY_DAY_BYTES, 0L) else 0L
        // Первый замер и сброс счётчика только задают точку отсчёта.
        if (last in 0L..counter) bytes += counter - last
        p.edit()
            .putString(KEY_DAY, today)
            .putLong(KEY_DAY_BYTES, bytes)
            .putLong(KEY_LAST_COUNTER, counter)
            .apply()
        return Metrics(today, bytes)
    }

    /** Записывает итог дня, который читает экран «Прогулки». */
    fun recordToday(ctx: Context, metrics: Metrics) {
        prefs(ctx).edit().putLong(KEY_RECORD + metrics.date, metrics.bytes).apply()
    }

    /** Итоги всех записанных дней: yyyy-MM-dd → байты, по возрастанию даты. */
    fun days(ctx: Context): Map<String, Long> =
        prefs(ctx).all
            .filterKeys { it.startsWith(KEY_RECORD) }
            .mapNotNull { (k, v) -> (v as? Long)?.let { k.removePrefix(KEY_RECORD) to it } }
            .toMap()
            .toSortedMap()

    fun walkText(metrics: Metrics): String = walkText(metrics.bytes)

    /** Байты → «0,0 км», «1,3 км». */
    fun walkText(bytes: Long): String = String.format(RU, "%.1f км", bytes.toDouble() / BYTES_PER_KM)
}
