/*
 * Fetches the app configuration on the IO dispatcher and reads the invite texts from it with
 * KonorApiClient.parseInviteTexts. Only after that parse succeeds is the raw body saved under
 * "app_config" in the "konor_app_texts" preferences.
 */
package com.belvetec.ang.ui.consumer

import android.content.Context
import com.belvetec.ang.ui.consumer.KonorApiClient.InviteTexts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Loads the invite texts from `/api/mobile/app-config`.
 * On success the raw config is also written to the cache.
 */
suspend fun fetchInviteTexts(ctx: Context): InviteTexts? {
    return withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("${KonorApiClient.BASE_URL}/api/mobile/app-config")
                .get()
                .build()
            KonorApiClient.client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // A non-2xx status returns null before anything is parsed or cached.
                if (!resp.isSuccessful) return@withContext null
                // A body that does not parse returns null here, ahead of the write, so this
                // function caches only configs that parsed.
                val t = KonorApiClient.parseInviteTexts(body) ?: return@withContext null
                ctx.applicationContext
                    .getSharedPreferences("konor_app_texts", Context.MODE_PRIVATE)
                    .edit()
                    .putString("app_config", body)
                    .apply()
                t
            }
        } catch (_: Exception) {
            // Every exception, network or parsing, comes back as a plain null.
            null
        }
    }
}
