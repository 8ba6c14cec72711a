/*
 * Fetches subscription state with a bearer JWT on the IO dispatcher and maps the JSON into
 * SubscriptionInfo, including the server accesses parsed by KonorApiClient.parseServerAccesses. On
 * an error status it builds the failure message from the body.
 */
package com.belvetec.ang.ui.consumer

import android.content.Context
import com.belvetec.ang.ui.consumer.KonorApiClient.SubscriptionInfo
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** Reads subscription state from `/api/mobile/subscription`. */
suspend fun fetchSubscription(ctx: Context): Result<SubscriptionInfo> {
    return withContext(Dispatchers.IO) {
        // Without a stored JWT no request is sent and the failure reads "Not logged in".
        val jwt = KonorApiClient.getJwt(ctx)
            ?: return@withContext Result.failure(IOException("Not logged in"))

        try {
            val req = Request.Builder()
                .url("${KonorApiClient.BASE_URL}/api/mobile/subscription")
                .header("Authorization", "Bearer $jwt")
                .get()
                .build()

            val resp = KonorApiClient.client.newCall(req).execute()
            val body = resp.body?.string()
                ?: return@withContext Result.failure(IOException("Empty"))

            // The body is parsed before the status check so that error responses can supply a
            // message. A non-JSON error body throws here, and the resulting exception becomes the
            // failure instead.
            val json = JSONObject(body)
            if (!resp.isSuccessful) {
                // Use the first non-blank of detail, error and message as the error text.
                val msg = json.optString("detail")
                    .ifBlank { json.optString("error") }
                    .ifBlank { json.optString("message") }
                    .ifBlank {
                        // This fallback is used only when all three fields are blank. For example,
                        // a 401 with body {} gives "Token expired", and a 500 with {} gives
                        // "Subscription fetch failed".
                        if (resp.code == 401) "Token expired" else "Subscription fetch failed"
                    }
                return@withContext Result.failure(IOException(msg))
            }

            // If fields are absent, hasSubscription becomes false, the traffic counters become 0
            // and the nullable strings fall back to null.
            Result.success(
                SubscriptionInfo(
                    hasSubscription = json.optBoolean("has_subscription"),
                    subscriptionUrl = json.optString("subscription_url", null),
                    expiresAt = json.optString("expires_at", null),
                    message = json.optString("message", null),
                    serverAccesses = KonorApiClient.parseServerAccesses(json),
                    trafficUsedBytes = json.optLong("traffic_used_bytes", 0),
                    trafficLimitBytes = json.optLong("traffic_limit_bytes", 0),
                    announcement = json.optString("announcement", null)
                )
            )
        } catch (e: Exception) {
            // Network errors, JSON errors and exceptions thrown by parseServerAccesses all become
            // failures here.
            Result.failure(e)
        }
    }
}
