/*
 * Checks once whether a previously requested login code has been confirmed, mapping the server's
 * status field to a Result.
 */
package com.belvetec.ang.ui.consumer

import com.belvetec.ang.ui.consumer.KonorApiClient.AuthResult
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun KonorApiClient.pollAuthResult(code: String): Result<AuthResult?> = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url("$BASE_URL/api/mobile/auth/poll?code=$code")
            .get()
            .build()
        val resp = client.newCall(req).execute()
        val body = resp.body?.string() ?: return@withContext Result.failure(IOException("Empty"))
        val data = JSONObject(body)
        // pending gives success(null) so a caller can keep polling; confirmed needs token and
        // telegram_id or throws; expired and any other status, including a missing one read as an
        // empty string, become failures. The HTTP status code is not consulted.
        when (data.optString("status")) {
            "pending" -> Result.success(null) // Still waiting
            "confirmed" -> Result.success(
                AuthResult(
                    token = data.getString("token"),
                    telegramId = data.getLong("telegram_id"),
                    username = data.optString("username", ""),
                )
            )
            "expired" -> Result.failure(IOException("Code expired"))
            else -> Result.failure(IOException("Auth failed: ${data.optString("status")}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
