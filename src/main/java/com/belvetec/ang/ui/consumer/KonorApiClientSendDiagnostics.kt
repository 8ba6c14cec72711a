/*
 * Posts a diagnostics report with the user's text, an optional reason and fixed platform and
 * version fields. Each outcome becomes a Result whose failure carries a user-facing message.
 */
package com.belvetec.ang.ui.consumer

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Отправка отчёта диагностики в поддержку. Возвращает [Result.failure] с
 * понятным [IOException.message] на кириллице.
 * 429 → «Отчёт уже отправлен — мы его получили».
 */
internal suspend fun KonorApiClient.sendDiagnostics(
    ctx: Context,
    report: String,
    text: String,
    reason: String?,
): Result<Unit> = withContext(Dispatchers.IO) {
    val jwt = getJwt(ctx)
        ?: return@withContext Result.failure(IOException("Чтобы написать в поддержку, войдите в аккаунт"))
    try {
        val bodyJson = JSONObject().apply {
            put("report", report)
            // Text is trimmed and capped at 2000 characters, and a null reason becomes an empty
            // string capped at 300, so oversized input is cut rather than rejected.
            put("text", text.trim().take(2000))
            put("reason", (reason ?: "").take(300))
            put("platform", "android")
            put("app_version", "2.0.5")
        }.toString()
        val req = Request.Builder()
            .url("$BASE_URL/api/mobile/diagnostics")
            .header("Authorization", "Bearer $jwt")
            .post(bodyJson.toRequestBody(JSON_TYPE))
            .build()
        client.newCall(req).execute().use { resp ->
            val body = try {
                // An empty or non-JSON body becomes an empty object, so the status-code checks
                // below still run.
                JSONObject(resp.body?.string() ?: "")
            } catch (_: Exception) { JSONObject() }
            when {
                // Statuses 429 and 401 are checked first and win regardless of the body. Success
                // needs both a 2xx code and ok=true, so a 200 with {"ok":false} falls to the
                // generic failure.
                resp.code == 429 -> Result.failure(
                    IOException("Отчёт уже отправлен — мы его получили")
                )
                resp.code == 401 -> Result.failure(
                    IOException("Сессия истекла — войдите в аккаунт заново")
                )
                resp.isSuccessful && body.optBoolean("ok") -> Result.success(Unit)
                else -> Result.failure(IOException("Не удалось отправить отчёт"))
            }
        }
    } catch (e: Exception) {
        // Any thrown exception, network errors included, is replaced by a generic retry message,
        // and the original exception is not kept.
        Result.failure(IOException("Не удалось отправить отчёт. Проверьте интернет и попробуйте ещё раз"))
    }
}
