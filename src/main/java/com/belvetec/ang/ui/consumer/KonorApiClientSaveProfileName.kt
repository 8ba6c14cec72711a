/*
 * Saves the user's display name on the server on the IO dispatcher, and once the server confirms
 * it, caches the confirmed name locally under "profile_name". Every failure is returned as
 * Result.failure instead of being thrown.
 */
package com.belvetec.ang.ui.consumer

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun KonorApiClient.saveProfileName(ctx: Context, name: String): Result<String> =
    withContext(Dispatchers.IO) {
        // Without a stored JWT the call fails at once, and no request is sent.
        val jwt = getJwt(ctx) ?: return@withContext Result.failure(IOException("Not logged in"))
        try {
            val bodyJson = JSONObject().put("name", name).toString()
            val req = Request.Builder()
                .url("$BASE_URL/api/mobile/profile/name")
                .header("Authorization", "Bearer $jwt")
                .post(bodyJson.toRequestBody(JSON_TYPE))
                .build()
            client.newCall(req).execute().use { resp ->
                val body = JSONObject(resp.body?.string() ?: "")
                // A non-2xx status and a body without ok=true both count as failure. The server's
                // error text is used when it is not blank.
                if (!resp.isSuccessful || !body.optBoolean("ok")) {
                    return@withContext Result.failure(
                        IOException(body.optString("error").ifBlank { "Не удалось сохранить" })
                    )
                }
                // Prefers the name the server echoes back, and falls back to the sent name if that
                // field is absent.
                val saved = body.optString("name", name)
                prefs(ctx).edit().putString("profile_name", saved).apply()
                Result.success(saved)
            }
        } catch (e: Exception) {
            // An empty or non-JSON body makes JSONObject throw, and that exception also ends up
            // here.
            Result.failure(e)
        }
    }
