/*
 * Posts email and password as JSON to the email-login endpoint on the IO dispatcher and returns
 * the token, user id and email as an EmailAuthResult. The body is parsed before the status is
 * checked, so the detail field of an error reply becomes the failure message.
 */
package com.belvetec.ang.ui.consumer

import com.belvetec.ang.ui.consumer.KonorApiClient.EmailAuthResult
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Log in with email + password. Returns JWT on success. */
suspend fun KonorApiClient.loginWithEmail(email: String, password: String): Result<EmailAuthResult> = withContext(Dispatchers.IO) {
    try {
        val json = JSONObject().apply {
            put("email", email)
            put("password", password)
        }
        val req = Request.Builder()
            .url("$BASE_URL/api/mobile/auth/email-login")
            .post(json.toString().toRequestBody(JSON_TYPE))
            .build()
        val resp = client.newCall(req).execute()
        val body = resp.body?.string() ?: return@withContext Result.failure(IOException("Empty response"))
        val data = JSONObject(body)

        // On a non-2xx status whose body lacks detail, the message falls back to Login failed; a
        // non-JSON error body instead throws and is caught below.
        if (!resp.isSuccessful) {
            val detail = data.optString("detail", "Login failed")
            Result.failure(IOException(detail))
        } else {
            val token = data.getString("token")
            val userId = data.getInt("user_id")
            val respEmail = data.getString("email")
            Result.success(EmailAuthResult(token, userId, respEmail))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
