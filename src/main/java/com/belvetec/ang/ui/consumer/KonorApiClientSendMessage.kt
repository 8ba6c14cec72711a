/*
 * Sends one chat message for the logged-in user and returns the message the server stored, parsed
 * into a ChatMessage. Every failure, whether thrown or reported by the server, becomes
 * Result.failure.
 */
package com.belvetec.ang.ui.consumer

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun KonorApiClient.sendMessage(ctx: Context, text: String): Result<KonorApiClient.ChatMessage> =
    withContext(Dispatchers.IO) {
        val jwt = getJwt(ctx) ?: return@withContext Result.failure(IOException("Not logged in"))
        try {
            val bodyJson = JSONObject().apply { put("text", text) }.toString()
            val req = Request.Builder()
                .url("$BASE_URL/api/mobile/send")
                .header("Authorization", "Bearer $jwt")
                .post(bodyJson.toRequestBody(JSON_TYPE))
                .build()
            // The response is not closed with use; reading the body string closes it.
            val resp = client.newCall(req).execute()
            // A null body fails as "Empty". An empty or non-JSON body instead makes JSONObject
            // throw, and that exception is caught below.
            val body = resp.body?.string() ?: return@withContext Result.failure(IOException("Empty"))
            val json = JSONObject(body)
            // Only the ok flag decides success, not the HTTP status. The error text defaults to
            // "Error".
            if (!json.optBoolean("ok")) return@withContext Result.failure(IOException(json.optString("error", "Error")))
            val m = json.getJSONObject("message")
            // id, ticket_id and sender_role are required and throw if missing. body, content_type
            // and created_at fall back to "", "text" and "".
            Result.success(KonorApiClient.ChatMessage(
                m.getInt("id"),
                m.getInt("ticket_id"),
                m.getString("sender_role"),
                m.optString("body", ""),
                m.optString("content_type", "text"),
                m.optString("created_at"),
            ))
        } catch (e: Exception) { Result.failure(e) }
    }
