/*
 * Fetches the signed-in user's profile with a bearer JWT on the IO dispatcher and maps it into
 * ProfileInfo. On success the name is also cached under "profile_name" in KonorApiClient.prefs,
 * and errors are returned as Result failures.
 */
package com.belvetec.ang.ui.consumer

import android.content.Context
import com.belvetec.ang.ui.consumer.KonorApiClient.ProfileInfo
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** Reads the user profile from `/api/mobile/profile`. */
suspend fun fetchProfile(ctx: Context): Result<ProfileInfo> {
    return withContext(Dispatchers.IO) {
        // Without a stored JWT no request is sent. The lookup sits outside the try, so an
        // exception thrown by getJwt is not turned into a failure.
        val jwt = KonorApiClient.getJwt(ctx)
            ?: return@withContext Result.failure(IOException("Not logged in"))
        try {
            val req = Request.Builder()
                .url("${KonorApiClient.BASE_URL}/api/mobile/profile")
                .header("Authorization", "Bearer $jwt")
                .get()
                .build()
            KonorApiClient.client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // The failure message carries the status code, for example "profile 403".
                    return@withContext Result.failure(IOException("profile ${resp.code}"))
                }
                val json = JSONObject(body)
                // Absent fields default to an empty name, false and an empty suggestion, so a
                // sparse body still succeeds.
                val info = ProfileInfo(
                    name = json.optString("name", ""),
                    nameChosen = json.optBoolean("name_chosen", false),
                    suggestedName = json.optString("suggested_name", ""),
                )
                // Cache the profile name.
                KonorApiClient.prefs(ctx).edit().putString("profile_name", info.name).apply()
                Result.success(info)
            }
        } catch (e: Exception) {
            // Non-JSON bodies and network errors both end here as failures.
            Result.failure(e)
        }
    }
}
