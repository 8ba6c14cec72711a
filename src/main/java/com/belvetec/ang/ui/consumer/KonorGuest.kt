/*
 * Gives the device temporary guest access: it asks a remote endpoint for a subscription, imports
 * it, picks a server and limits per-app proxying to installed Telegram clients and browsers. start
 * and clear share one SharedPreferences file holding the deadline and a snapshot of the user's
 * earlier settings. The stored deadline also marks whether a snapshot exists. clear uses that
 * snapshot to undo start, and start calls clear itself when no allowed app is installed.
 */
package com.belvetec.ang.ui.consumer

import android.content.Context
import android.provider.Settings
import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * «Гостевой доступ»: устанавливает временную подписку и включает per-app proxy
 * только для Telegram-клиентов и браузеров. Исходные настройки пользователя
 * сохраняются при первом старте и восстанавливаются в [clear].
 */
object KonorGuest {

    /**
     * Every start writes the subscription under this fixed key, so a repeated start overwrites the
     * previous guest subscription instead of adding another.
     */
    private const val SUB_ID = "konor-guest-sub"
    private const val PREFS = "konor_guest"

    /**
     * A value above zero here means a snapshot was saved, even after the deadline has passed.
     */
    private const val KEY_EXPIRES = "expires_at_ms"
    private const val KEY_PREV_SELECTED = "prev_selected"
    private const val KEY_PREV_PER_APP = "prev_per_app"
    private const val KEY_PREV_BYPASS = "prev_bypass"
    private const val KEY_PREV_SET = "prev_set"

    /** Пакеты, пускаемые через прокси в гостевом режиме: Telegram-клиенты и браузеры. */
    private val ALLOWED = listOf(
        "org.telegram.messenger",
        "org.telegram.messenger.web",
        "org.telegram.plus",
        "org.thunderdog.challegram",
        "nekox.messenger",
        "tw.nekomimi.nekogram",
        "com.android.chrome",
        "org.mozilla.firefox",
        "com.yandex.browser",
        "com.huawei.browser",
        "com.sec.android.app.sbrowser",
        "com.opera.browser",
        "com.microsoft.emmx",
        "com.brave.browser",
        "com.mi.globalbrowser",
        "com.heytap.browser",
    )

    /**
     * One client is shared by all calls, with a 15 s connect timeout and a 20 s read timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * This stays true after expiry, so clear can still restore settings once the access has run
     * out.
     */
    fun hasState(ctx: Context) = prefs(ctx).getLong(KEY_EXPIRES, 0L) > 0L

    fun isActive(ctx: Context): Boolean =
        prefs(ctx).getLong(KEY_EXPIRES, 0L) > System.currentTimeMillis()

    /**
     * Integer division drops partial minutes. For example, 150,000 ms left gives 2, and a past
     * deadline gives 0.
     */
    fun minutesLeft(ctx: Context): Long {
        val exp = prefs(ctx).getLong(KEY_EXPIRES, 0L)
        val ms = exp - System.currentTimeMillis()
        return (ms / 60_000L).coerceAtLeast(0L)
    }

    /** sha256 от ANDROID_ID с префиксом — идентификатор устройства. */
    private fun deviceId(ctx: Context): String {
        // A null ANDROID_ID falls back to an empty string, so the prefix alone is hashed.
        val android = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val salt = "konor-guest:"
        val raw = (salt + android).toByteArray()
        val md = MessageDigest.getInstance("SHA-256").digest(raw)
        // The 32-byte digest becomes 64 lowercase hex characters.
        return md.joinToString("") { "%02x".format(it) }
    }

    /**
     * The message is meant to be shown to the user as is.
     */
    class GuestError(message: String) : Exception(message)

    /**
     * Запрашивает гостевую подписку, импортирует её, выбирает сервер
     * и включает per-app proxy только для Telegram-клиентов и браузеров.
     */
    suspend fun start(ctx: Context): Boolean = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("device_id", deviceId(ctx))
            .toString()
            .toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url("https://app.guestservice.example".trimEnd('/') + "/api/mobile/guest/start")
            .post(body)
            .build()
        /**
         * Any network or parse failure is reported with the same connectivity message.
         */
        val data = try {
            client.newCall(req).execute().use { JSONObject(it.body?.string().orEmpty()) }
        } catch (e: Exception) {
            throw GuestError("Не удалось связаться с сервером. Проверьте интернет.")
        }
        /**
         * A missing "ok" counts as false, and a blank error falls back to the default text.
         */
        if (!data.optBoolean("ok")) {
            throw GuestError(data.optString("error").ifBlank { "Гостевой доступ сейчас недоступен" })
        }
        val url = data.getString("subscription_url")
        /**
         * The default lifetime is 1800 s, so expiresAt = now + 1,800,000 ms.
         */
        val ttl = data.optLong("expires_in_seconds", 1800L)
        val now = System.currentTimeMillis()
        val expiresAt = now + ttl * 1000L

        // 1) ИМПОРТ ПОДПИСКИ (идемпотентно по SUB_ID).
        val sub = SubscriptionItem(
            remarks = "Гостевой доступ",
            url = url,
            enabled = true,
        )
        /**
         * The subscription must be stored before the update. n, the update's result, appears in
         * the error message when no server can be picked.
         */
        MmkvManager.encodeSubscription(SUB_ID, sub)
        val n = AngConfigManager.updateConfigViaSub(SubscriptionCache(SUB_ID, sub))
        val firstGuid = pickServer()
            ?: throw GuestError("Не удалось получить серверы ($n). Попробуйте ещё раз.")

        // 2) СОХРАНИТЬ ИСХОДНОЕ СОСТОЯНИЕ юзера — только при ПЕРВОМ старте
        //    (повторный вход не перезаписывает снимок).
        if (!hasState(ctx)) {
            // This must run before the deadline write below, because hasState reads that key.
            // Preferences cannot hold this set directly, so it is stored as a JSON array string.
            prefs(ctx).edit()
                .putString(KEY_PREV_SELECTED, MmkvManager.getSelectServer())
                .putBoolean(KEY_PREV_PER_APP, MmkvManager.decodeSettingsBool("pref_per_app_proxy", false))
                .putBoolean(KEY_PREV_BYPASS, MmkvManager.decodeSettingsBool("pref_bypass_apps", false))
                .putString(KEY_PREV_SET, JSONArray(MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set").orEmpty().toList()).toString())
                .apply()
        }
        // ВСЕГДА обновляем дедлайн (продление/повторный вход).
        prefs(ctx).edit().putLong(KEY_EXPIRES, expiresAt).apply()

        // 3) ВЫБОР СЕРВЕРА.
        MmkvManager.setSelectServer(firstGuid)

        /**
         * getApplicationInfo throws for packages that are not installed, and runCatching turns
         * that into false.
         */
        val installed = ALLOWED.filter { pkg ->
            runCatching { ctx.packageManager.getApplicationInfo(pkg, 0) }.isSuccess
        }
        /**
         * The deadline is already stored, so clear removes the subscription and restores the
         * snapshot.
         */
        if (installed.isEmpty()) {
            clear(ctx)
            throw GuestError("Не нашли Telegram или браузер на телефоне")
        }

        /**
         * Per-app mode is switched on with bypass off, set to the installed allowed packages only.
         */
        MmkvManager.encodeSettings("pref_per_app_proxy", true)
        MmkvManager.encodeSettings("pref_bypass_apps", false)
        MmkvManager.encodeSettings("pref_per_app_proxy_set", installed.toMutableSet())
    }

    /** Первый не-Россия сервер, предпочтительно с «⚡» в названии. */
    private fun pickServer(): String? {
        // Server entries whose config cannot be decoded are dropped.
        val all = MmkvManager.decodeServerList(SUB_ID).mapNotNull { guid ->
            MmkvManager.decodeServerConfig(guid)?.let { guid to it }
        }
        val nonRu = all.filter { (_, p) ->
            !KonorAutoSelect.isPlaceholder(p) &&
                !p.remarks.contains("🇷🇺") && !p.remarks.contains("Росси")
        }
        // For example, [A "🇷🇺", B "DE", C "⚡ NL"] gives C. Without any "⚡" it gives B, and an
        // empty list gives null.
        return nonRu.firstOrNull { (_, p) ->
            p.remarks.contains("⚡")
        }?.first ?: nonRu.firstOrNull()?.first
    }

    /** Стирает гостевое состояние и восстанавливает настройки. */
    fun clear(ctx: Context) {
        val p = prefs(ctx)
        if (!hasState(ctx)) return

        MmkvManager.removeSubscription(SUB_ID)
        // The earlier server is restored only if its config still decodes; otherwise the current
        // selection is left unchanged.
        val prevSelected = p.getString(KEY_PREV_SELECTED, null)
            ?.takeIf { MmkvManager.decodeServerConfig(it) != null }
        if (prevSelected != null) MmkvManager.setSelectServer(prevSelected)

        MmkvManager.encodeSettings("pref_per_app_proxy", p.getBoolean(KEY_PREV_PER_APP, false))
        MmkvManager.encodeSettings("pref_bypass_apps", p.getBoolean(KEY_PREV_BYPASS, false))
        // A malformed stored array falls back to an empty set.
        val set = runCatching {
            val arr = JSONArray(p.getString(KEY_PREV_SET, "[]"))
            (0 until arr.length()).map { arr.getString(it) }.toMutableSet()
        }.getOrDefault(mutableSetOf())
        MmkvManager.encodeSettings("pref_per_app_proxy_set", set)

        // Wiping every key resets hasState, so the next start takes a fresh snapshot.
        p.edit().clear().apply()
    }
}
