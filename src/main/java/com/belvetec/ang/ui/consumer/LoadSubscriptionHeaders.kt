package com.belvetec.ang.ui.consumer

import android.util.Base64
import com.belvetec.ang.ui.consumer.KonorApiClient.SubHeaderInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Loads standard subscription headers via HTTP HEAD request to the
 * subscription URL.
 */
suspend fun fetchSubscriptionHeaders(subscriptionUrl: String): SubHeaderInfo? {
    return withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url(subscriptionUrl)
                .header("User-Agent", "Konor/2.0.5")
                .head()
                .build()
            // Only the headers are read, and they stay readable once the response is closed.
            val resp = KonorApiClient.client.newCall(req).execute().apply { close() }
            // Any non-2xx status gives null, the same as having no header info.
            if (!resp.isSuccessful) return@withContext null

            // announce
            val announceRaw = resp.header("announce")
            // A blank or missing header gives a null announcement.
            val announce = announceRaw
                ?.takeIf { it.isNotBlank() }
                ?.let { raw ->
                    // Support both: plain string or "base64:encodedString"
                    val b64 = raw.removePrefix("base64:")
                    // Text without the prefix is shown as is; text after it that does not decode
                    // as Base64 falls back to the raw header, prefix included.
                    try {
                        if (b64 == raw) raw else String(Base64.decode(b64, Base64.DEFAULT), Charsets.UTF_8)
                    } catch (_: Exception) { raw }
                }

            // subscription-userinfo: upload=X; download=X; total=X; expire=UNIX_TS
            val userinfo = resp.header("subscription-userinfo")
            // Keys absent from the header, or values that are not whole numbers, stay 0; e.g.
            // "upload=5; total=abc" gives upload 5, total 0.
            var upload = 0L
            var download = 0L
            var total = 0L
            var expireAt = 0L
            userinfo?.takeIf { it.isNotBlank() }?.split(";")?.forEach { part ->
                val kv = part.trim().split("=", limit = 2)
                if (kv.size == 2) {
                    when (kv[0].trim()) {
                        "upload" -> upload = kv[1].trim().toLongOrNull() ?: 0L
                        "download" -> download = kv[1].trim().toLongOrNull() ?: 0L
                        "total" -> total = kv[1].trim().toLongOrNull() ?: 0L
                        "expire" -> expireAt = kv[1].trim().toLongOrNull() ?: 0L
                    }
                }
            }

            SubHeaderInfo(
                announce = announce,
                uploadBytes = upload,
                downloadBytes = download,
                totalBytes = total,
                expireTimestamp = expireAt
            )
        } catch (_: Exception) { null }
    }
}
