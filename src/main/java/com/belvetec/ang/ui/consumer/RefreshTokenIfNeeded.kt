package com.belvetec.ang.ui.consumer

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Refresh the JWT only when it is near expiry, and only check once per 12h. */
suspend fun KonorApiClient.refreshTokenIfNeeded(ctx: Context): Boolean = withContext(Dispatchers.IO) {
    val jwt = getJwt(ctx) ?: return@withContext false
    val p = prefs(ctx)
    val now = System.currentTimeMillis()

    // Throttle: at most one refresh check per 12 hours.
    if (now - p.getLong("token_checked_at", 0L) < 12 * 60 * 60 * 1000L) {
        return@withContext false
    }

    // Skip the call when the token is not near expiry (>30 days left).
    val expiry = jwtExpiryMillis(jwt)
    // When the expiry cannot be read (null), the refresh call is still made.
    if (expiry != null && expiry - now > 30 * 24 * 60 * 60 * 1000L) {
        // Recording the check here makes the 30-day skip also count toward the 12h throttle.
        p.edit().putLong("token_checked_at", now).apply()
        return@withContext false
    }

    try {
        val req = Request.Builder()
            .url("$BASE_URL/api/mobile/auth/refresh")
            .header("Authorization", "Bearer $jwt")
            .post(ByteArray(0).toRequestBody())
            .build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string() ?: ""
            val newToken = if (resp.isSuccessful) JSONObject(body).optString("token") else ""
            // The check time is stored even on a failed or tokenless response, so a failing server
            // is retried at most every 12h.
            p.edit().putLong("token_checked_at", now).apply()
            if (newToken.isNullOrBlank()) return@use false
            // The old token is replaced only by a non-blank new one.
            p.edit().putString("jwt_token", newToken).apply()
            true
        }
    } catch (_: Exception) { false }
}
