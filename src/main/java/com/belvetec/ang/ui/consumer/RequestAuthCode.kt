/*
 * Asks the server for a new login code by posting an empty JSON object, and returns the code
 * wrapped in an AuthRequest.
 */
package com.belvetec.ang.ui.consumer

import com.belvetec.ang.ui.consumer.KonorApiClient.AuthRequest
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Request a login code from the server. */
suspend fun KonorApiClient.requestAuthCode(): Result<AuthRequest> = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("$BASE_URL/api/mobile/auth/request")
            .post("{}".toRequestBody(JSON_TYPE))
            .build()
        val resp = client.newCall(req).execute()
        val body = resp.body?.string() ?: return@withContext Result.failure(IOException("Empty response"))
        val data = JSONObject(body)
        // Success is judged only by the ok flag in the body, not the HTTP status; a missing ok
        // counts as false, and ok without a code throws and is caught as a failure.
        if (data.optBoolean("ok")) {
            Result.success(AuthRequest(code = data.getString("code")))
        } else {
            Result.failure(IOException("Auth request failed"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
