/*
 * Fetches the signed-in user's support ticket with a bearer-authenticated GET on the IO dispatcher
 * and maps the JSON reply to a TicketData holding its ChatMessage list. A missing JWT, a non-2xx
 * status or an empty body become failures, a reply with no ticket object becomes success(null),
 * and any parsing exception is caught into a failure.
 */
package com.belvetec.ang.ui.consumer

import android.content.Context
import com.belvetec.ang.ui.consumer.KonorApiClient.ChatMessage
import com.belvetec.ang.ui.consumer.KonorApiClient.TicketData
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** Fetch the current user's support ticket and its messages. */
suspend fun KonorApiClient.getTicket(ctx: Context): Result<TicketData?> = withContext(Dispatchers.IO) {
    val jwt = getJwt(ctx) ?: return@withContext Result.failure(IOException("Not logged in"))
    try {
        val req = Request.Builder().url("$BASE_URL/api/mobile/ticket").header("Authorization", "Bearer $jwt").get().build()
        // use closes the response on every path, including the early return for a non-2xx status.
        val body = client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext Result.failure(IOException("HTTP ${resp.code}"))
            resp.body?.string()
        } ?: return@withContext Result.failure(IOException("Empty"))
        val json = JSONObject(body)
        val t = json.optJSONObject("ticket") ?: return@withContext Result.success(null)
        val arr = json.optJSONArray("messages")
        val msgs = mutableListOf<ChatMessage>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val m = arr.getJSONObject(i)
                // A message missing id, ticket_id or sender_role throws and fails the whole fetch,
                // while body falls back to empty and content_type to text.
                msgs.add(ChatMessage(
                    id = m.getInt("id"),
                    ticketId = m.getInt("ticket_id"),
                    senderRole = m.getString("sender_role"),
                    body = m.optString("body", ""),
                    contentType = m.optString("content_type", "text"),
                    createdAt = m.optString("created_at"),
                ))
            }
        }
        Result.success(TicketData(id = t.getInt("id"), status = t.getString("status"), messages = msgs))
    } catch (e: Exception) {
        Result.failure(e)
    }
}
