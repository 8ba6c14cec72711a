package com.belvetec.ang.ui.consumer

import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class ConsumerMainActivity : AppCompatActivity() {

    companion object

    /** Дней до истечения (по ISO-дате), null — если не распарсить. */
    private fun daysLeft(iso: String?): Int? {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // Null or unparsable input is caught and gives null. The division truncates toward
            // zero, so any date less than one day away, before or after now, gives 0.
            val d = sdf.parse(iso!!.split("T")[0])!!
            ((d.time - System.currentTimeMillis()) / 86_400_000L).toInt()
        } catch (_: Exception) { null }
    }

    /** "23 мая" (с годом, если не текущий). */
    private fun formatDateHuman(iso: String): String {
        return try {
            val p = iso.split("T")[0].split("-")  // y, m, d
            val months = listOf("января","февраля","марта","апреля","мая","июня",
                "июля","августа","сентября","октября","ноября","декабря")
            val year = Calendar.getInstance().get(Calendar.YEAR)
            // "2024-05-23" gives "23 мая 2024" outside 2024 and "23 мая" within it. Bad parts fall
            // back to formatDate.
            val suffix = if (p[0].toInt() != year) " ${p[0]}" else ""
            "${p[2].toInt()} ${months[p[1].toInt() - 1]}$suffix"
        } catch (_: Exception) { formatDate(iso) }
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private data class WorldUi(val mode: KonorWorldView.Mode, val title: String, val sub: String,
                               val bubble: String?)

    internal data class SubscriptionTarget(
        val remarks: String,
        val url: String,
        val expiresAt: String?,
    )

    internal fun formatDate(iso: String): String {
        return try {
            // "2024-05-23T10:00" gives "23.05.2024". Fewer than three parts throws, and the input
            // is returned unchanged.
            val p = iso.split("T")[0].split("-")
            "${p[2]}.${p[1]}.${p[0]}"
        } catch (_: Exception) { iso }
    }
}
