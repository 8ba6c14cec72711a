/*
 * Turns the HTTP status and body of a Telegram login poll into a result. It returns null while the
 * login is pending and an AuthResult once it is confirmed. Every other case throws a typed
 * IOException, so callers can tell an expired code from a malformed reply.
 */
package com.belvetec.ang.ui.consumer

import com.google.gson.JsonParser
import java.io.IOException

/**
 * Разбор ответа опроса входа через Telegram.
 *
 * pending — null: вход ещё не подтверждён. confirmed — данные входа.
 * expired и not_found — TelegramAuthExpiredException, всё прочее —
 * TelegramAuthProtocolException.
 */
internal object TelegramAuthResponse {

    fun decode(httpStatus: Int, body: String): KonorApiClient.AuthResult? {
        // Any status outside 2xx, such as 503, fails before the body is parsed, with a plain
        // IOException rather than a protocol error.
        if (httpStatus !in 200..299) throw IOException("Auth server unavailable")

        return try {
            val json = JsonParser.parseString(body).asJsonObject
            when (json.get("status")?.asString) {
                "pending" -> null
                "confirmed" -> {
                    // A missing token or telegram_id throws inside get/as, and the generic catch
                    // below turns that into a protocol exception. A missing or JSON-null username
                    // becomes an empty string.
                    val token = json.get("token").asString
                    val telegramId = json.get("telegram_id").asLong
                    if (token.isBlank() || telegramId <= 0L) throw TelegramAuthProtocolException()
                    KonorApiClient.AuthResult(
                        token = token,
                        telegramId = telegramId,
                        username = json.get("username")?.takeUnless { it.isJsonNull }?.asString.orEmpty(),
                    )
                }
                "expired", "not_found" -> throw TelegramAuthExpiredException()
                else -> throw TelegramAuthProtocolException()
            }
        } catch (error: IOException) {
            // Rethrowing here keeps the expired and protocol exceptions from being reclassified by
            // the generic catch below.
            throw error
        } catch (_: Exception) {
            throw TelegramAuthProtocolException()
        }
    }
}
