/*
 * Keeps the signed-in account of the consumer app and talks to its backend over HTTP. Credentials,
 * subscription data and profile name live in one preferences file that prefs() opens lazily
 * (encrypted, or plain when the Keystore fails), and every getter and save helper goes through it.
 * Login runs either as a Telegram code flow (requestAuthCode, then repeated pollAuthResult) or as
 * loginWithEmail; the caller then stores the token with saveAuth or saveEmailAuth. Every
 * authenticated call reads the stored JWT and sends it as a Bearer header. Network methods switch
 * to Dispatchers.IO and, except the ones returning null on failure, catch every exception and
 * return it as Result.failure.
 */
package com.belvetec.ang.ui.consumer

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.TelemetrySession
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object KonorApiClient {

    /**
     * Root for every endpoint here; only fetchSubscriptionHeaders requests the full URL its caller
     * passes in instead.
     */
    internal val BASE_URL = "https://app.vpnservice.example"
    private const val PREFS_NAME = "konor_auth"
    // EncryptedSharedPreferences (AndroidX Security, AES256-GCM) for credentials
    private const val SECURE_PREFS_NAME = "konor_auth_secure"
    private const val KEY_JWT = "jwt_token"
    private const val KEY_TELEGRAM_ID = "telegram_id"
    private const val KEY_USERNAME = "username"
    private const val KEY_SUB_URL = "subscription_url"
    private const val KEY_EXPIRES_AT = "expires_at"
    private const val KEY_ONBOARDING_DONE = "onboarding_done"
    private const val KEY_TOKEN_CHECKED_AT = "token_checked_at"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_EMAIL = "user_email"
    private const val KEY_AUTH_TYPE = "auth_type"  // "telegram" | "email"
    private const val KEY_PROFILE_NAME = "profile_name"

    /**
     * One shared OkHttp client for all calls: a connection attempt fails after 10 seconds and a
     * stalled read after 30 seconds, and either ends up as the calling method's failure result.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    internal val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    // ---------------------------------------------------------------------------
    // Encrypted prefs (Keystore-backed). Migrates once from the legacy plain file.
    // ---------------------------------------------------------------------------

    @Volatile
    private var encryptedPrefsRef: SharedPreferences? = null

    /**
     * Returns the single cached preferences instance, built on first use. Every getter and setter
     * in this object goes through here, so all of them see the same store, encrypted or plain.
     */
    internal fun prefs(ctx: Context): SharedPreferences {
        // Fast path without locking. The field is @Volatile, so a value set by another thread is
        // seen here once it has been published.
        encryptedPrefsRef?.let { return it }
        // Second check inside the lock so that two threads racing on first use build and migrate
        // the encrypted store only once.
        synchronized(this) {
            encryptedPrefsRef?.let { return it }
            // On success the legacy plain file is migrated before the store is published, so no
            // caller can read an empty encrypted store while the old values still sit in the plain
            // file.
            val built = try {
                val masterKey = MasterKey.Builder(ctx.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                val secure = EncryptedSharedPreferences.create(
                    ctx.applicationContext,
                    SECURE_PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
                migrateFromPlain(ctx, secure)
                secure
            } catch (_: Exception) {
                // Fall back to the plain prefs if the Keystore is unavailable.
                ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            }
            // The fallback plain store is cached as well, so encryption is not retried for the
            // rest of the process.
            encryptedPrefsRef = built
            return built
        }
    }

    /** One-time copy of all entries out of the legacy plain prefs file. */
    private fun migrateFromPlain(ctx: Context, encrypted: SharedPreferences) {
        // Same file name as the fallback store, so after a Keystore failure in an earlier run this
        // file may hold live data. On the next run that succeeds, the data is copied across here.
        val plain = ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Nothing to migrate: fresh install, or the file was already cleared.
        if (plain.all.isEmpty()) return
        // Already migrated on a previous run? Then the file is stale — wipe it.
        if (encrypted.getString(KEY_JWT, null) != null) {
            plain.edit().clear().apply()
            return
        }
        // Copies only String, Int, Long, Boolean and Float values. Entries of any other type fall
        // into the empty branch and are not carried over.
        encrypted.edit().apply {
            for ((key, value) in plain.all) {
                when (value) {
                    is String -> putString(key, value)
                    is Int -> putInt(key, value)
                    is Long -> putLong(key, value)
                    is Boolean -> putBoolean(key, value)
                    is Float -> putFloat(key, value)
                    else -> {}
                }
            }
            apply()
        }
        // The plain file is cleared only after the copy, so the next start returns early at the
        // isEmpty check.
        plain.edit().clear().apply()
    }

    // ---------------------------------------------------------------------------
    // Auth state helpers
    // ---------------------------------------------------------------------------

    fun isLoggedIn(ctx: Context): Boolean = getJwt(ctx) != null

    /**
     * A non-null JWT is the one sign of being logged in, which is what isLoggedIn checks. The
     * value is sent unchanged as the Bearer token.
     */
    fun getJwt(ctx: Context): String? = prefs(ctx).getString(KEY_JWT, null)

    fun getUsername(ctx: Context): String? = prefs(ctx).getString(KEY_USERNAME, null)

    /**
     * Returns 0 when no Telegram id is stored, which is always the case for email accounts because
     * saveEmailAuth removes the key.
     */
    fun getTelegramId(ctx: Context): Long = prefs(ctx).getLong(KEY_TELEGRAM_ID, 0L)

    fun getSubscriptionUrl(ctx: Context): String? = prefs(ctx).getString(KEY_SUB_URL, null)

    fun isOnboardingDone(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ONBOARDING_DONE, false)

    fun setOnboardingDone(ctx: Context) = prefs(ctx).edit().putBoolean(KEY_ONBOARDING_DONE, true).apply()

    /**
     * Stores a Telegram login. It also drops the email-account keys and the previous subscription
     * URL and expiry, so data from an earlier account cannot show up under the new one until
     * fetchSubscription refills them.
     */
    fun saveAuth(ctx: Context, jwt: String, telegramId: Long, username: String) {
        prefs(ctx).edit()
            .putString(KEY_JWT, jwt)
            .putLong(KEY_TELEGRAM_ID, telegramId)
            .putString(KEY_USERNAME, username)
            .putString(KEY_AUTH_TYPE, "telegram")
            .remove(KEY_EMAIL)
            .remove(KEY_USER_ID)
            .remove(KEY_SUB_URL)
            .remove(KEY_EXPIRES_AT)
            .apply()
        // Tells KonorWidgetAccount that the account changed, after the edit has been queued.
        KonorWidgetAccount.onAccountChanged(ctx)
    }

    /**
     * The email counterpart of saveAuth. It stores the email as the username for display and
     * removes the Telegram id, the subscription URL and the expiry.
     */
    fun saveEmailAuth(ctx: Context, jwt: String, userId: Int, email: String) {
        prefs(ctx).edit()
            .putString(KEY_JWT, jwt)
            .putString(KEY_AUTH_TYPE, "email")
            .putString(KEY_EMAIL, email)
            .putInt(KEY_USER_ID, userId)
            .putString(KEY_USERNAME, email)  // display email as username
            .remove(KEY_TELEGRAM_ID)
            .remove(KEY_SUB_URL)
            .remove(KEY_EXPIRES_AT)
            .apply()
        KonorWidgetAccount.onAccountChanged(ctx)
    }

    /**
     * Defaults to "telegram" when no type is stored, so an account saved without KEY_AUTH_TYPE is
     * treated as a Telegram account.
     */
    fun getAuthType(ctx: Context): String = prefs(ctx).getString(KEY_AUTH_TYPE, "telegram") ?: "telegram"

    fun getUserEmail(ctx: Context): String? = prefs(ctx).getString(KEY_EMAIL, null)

    fun saveSubscriptionUrl(ctx: Context, url: String) {
        prefs(ctx).edit().putString(KEY_SUB_URL, url).apply()
    }

    fun saveExpiresAt(ctx: Context, expiresAt: String) {
        prefs(ctx).edit().putString(KEY_EXPIRES_AT, expiresAt).apply()
        KonorWidgetAccount.onExpiryChanged(ctx)
    }

    fun getExpiresAt(ctx: Context): String? = prefs(ctx).getString(KEY_EXPIRES_AT, null)

    /**
     * Ends the local session: it wipes the auth store, WebView data and matching subscriptions,
     * then notifies the widget account. Profile name, the name-asked flag and the token check time
     * are cleared too, because they live in the same store.
     */
    fun logout(ctx: Context) {
        val wasOnboarded = isOnboardingDone(ctx)
        // The onboarding flag is read before the wipe and written back afterwards. Both edits are
        // applied in order, so the flag survives.
        prefs(ctx).edit().clear().apply()
        // Keep onboarding done so we don't re-show welcome screens
        if (wasOnboarded) prefs(ctx).edit().putBoolean(KEY_ONBOARDING_DONE, true).apply()
        // Clear WebView cookies and DOM storage so the next login starts without the previous session
        try {
            // WebView cleanup is best effort: any exception is swallowed so that logout always
            // reaches the subscription cleanup and the widget notification.
            val cm = CookieManager.getInstance()
            cm.removeAllCookies(null)
            cm.flush()
            WebStorage.getInstance().deleteAllData()
        } catch (_: Exception) {}
        // Remove Konor subscriptions (MmkvManager) so a new account login starts clean
        try {
            // Only subscriptions whose remarks equal one of the two literal values, or start with
            // the listed prefix, are removed. All other user subscriptions stay.
            val subs = MmkvManager.decodeSubscriptions()
            for (sub in subs) {
                val r = sub.subscription.remarks
                if (r == "Конор" || r == "KonorVPN" || r.startsWith("Конор:")) {
                    MmkvManager.removeSubscription(sub.guid)
                }
            }
        } catch (_: Exception) {}
        KonorWidgetAccount.onAccountChanged(ctx)
    }

    private const val KEY_AUTH_GENERATION = "auth_generation"
    private const val KEY_GENERATION_TOKEN = "auth_generation_token"
    /**
     * Supplies the generation id for telemetry. How the id is created and kept is decided by
     * AuthSessionGuard; this object only provides the read and write callbacks.
     */
    private val sessionGuard = AuthSessionGuard()

    /** Account, token and auth generation of the signed-in user for telemetry; null when signed out. */
    fun telemetrySession(ctx: Context): TelemetrySession? {
        // Returns null as soon as there is no JWT, so telemetry never carries a session for a
        // signed-out user.
        val p = prefs(ctx)
        val token = p.getString(KEY_JWT, null) ?: return null
        // Account key is "email:" plus the stored email (empty if missing), or "telegram:" plus
        // the id, for example "telegram:42".
        val account = if (getAuthType(ctx) == "email") "email:${getUserEmail(ctx).orEmpty()}"
            else "telegram:${getTelegramId(ctx)}"
        // readCurrent returns the saved generation only if the token saved with it equals the
        // current JWT. After a new login it yields null even though the old generation is still
        // stored. write saves the generation together with the token it belongs to.
        val generation = sessionGuard.ensureGeneration(
            token,
            // The stored generation holds only for the token it was made from.
            readCurrent = { p.getString(KEY_AUTH_GENERATION, null)?.takeIf { p.getString(KEY_GENERATION_TOKEN, null) == token } },
            write = { p.edit().putString(KEY_AUTH_GENERATION, it).putString(KEY_GENERATION_TOKEN, token).apply() },
        )
        return TelemetrySession(account = account, token = token, generation = generation)
    }

    // ---------------------------------------------------------------------------
    // Telegram auth
    // ---------------------------------------------------------------------------

    data class AuthRequest(val code: String)

    /**
     * First step of the Telegram flow: POSTs an empty JSON object and returns the server's "code".
     * A missing "code" field throws inside the try and becomes a failure.
     */
    suspend fun requestAuthCode(): Result<AuthRequest> = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().toString().toRequestBody(JSON_TYPE)
            val request = Request.Builder()
                .url("$BASE_URL/api/auth/request")
                .post(body)
                .build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext Result.failure(Exception("HTTP ${resp.code}"))
                val json = JSONObject(resp.body.string())
                val code = json.getString("code")
                Result.success(AuthRequest(code))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    data class AuthResult(val token: String, val telegramId: Long, val username: String)

    /** success(null) while the code is still pending, so the caller keeps polling. */
    suspend fun pollAuthResult(code: String): Result<AuthResult?> = withContext(Dispatchers.IO) {
        /**
         * A non-2xx response is a failure. A 2xx response is judged by its "status" field, so the
         * caller can tell "keep polling" from "stop".
         */
        try {
            val request = Request.Builder()
                .url("$BASE_URL/api/auth/result?code=$code")
                .get()
                .build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext Result.failure(Exception("HTTP ${resp.code}"))
                val json = JSONObject(resp.body.string())
                val status = json.optString("status")
                // Pending maps to success(null), which tells the caller to poll again.
                if (status == "pending") return@withContext Result.success(null)
                // Any status other than "pending" or "confirmed", including a missing one (empty
                // string), ends polling with a failure that carries the status text.
                if (status != "confirmed") return@withContext Result.failure(Exception("status: $status"))
                val jwt = json.getString("token")
                // The id falls back to 0 and the username to an empty string when absent. Only
                // "token" is required, and getString throws when it is missing.
                val tid = json.optLong("telegram_id", 0L)
                val username = json.optString("username", "")
                Result.success(AuthResult(jwt, tid, username))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ---------------------------------------------------------------------------
    // Email/password auth
    // ---------------------------------------------------------------------------

    data class EmailAuthResult(val token: String, val userId: Int, val email: String)

    /**
     * Logs in with email and password. The returned email is the one the caller passed in, not one
     * echoed by the server.
     */
    suspend fun loginWithEmail(email: String, password: String): Result<EmailAuthResult> =
        withContext(Dispatchers.IO) {
            try {
                val body = JSONObject().apply {
                    put("email", email)
                    put("password", password)
                }.toString().toRequestBody(JSON_TYPE)

                val request = Request.Builder()
                    .url("$BASE_URL/api/auth")
                    .post(body)
                    .build()

                // The body is parsed before the status is checked, so a non-JSON error body throws
                // and comes back as that parse exception, not as the server's error code.
                client.newCall(request).execute().use { resp ->
                    val json = JSONObject(resp.body.string())
                    // Both a non-2xx status and ok=false count as failure. The exception message
                    // is the server's "error" string, or "unknown".
                    if (!resp.isSuccessful || !json.optBoolean("ok", false)) {
                        val errCode = json.optString("error", "unknown")
                        return@withContext Result.failure(Exception(errCode))
                    }
                    val jwt = json.getString("token")
                    // user_id defaults to 0 when the server omits it, and saveEmailAuth stores
                    // that 0 as is.
                    val userId = json.optInt("user_id", 0)
                    Result.success(EmailAuthResult(jwt, userId, email))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Checks whether the stored JWT is still valid by fetching the subscription.
     * If the API returns 401 the token is expired and false is returned (caller should logout).
     * The check runs at most once per 24 hours.
     * Returns true if the token is valid or validity can't be determined.
     */
    suspend fun refreshTokenIfNeeded(ctx: Context): Boolean = withContext(Dispatchers.IO) {
        // With no stored JWT the answer is false (not valid), not the optimistic true.
        val jwt = getJwt(ctx) ?: return@withContext false
        // Throttle window: 24*60*60*1000 = 86,400,000 ms since the last successful check. Next, a
        // JWT with exp=1700000000 expires at 1700000000000 ms; once now reaches that, the method
        // returns false without a request.
        val now = System.currentTimeMillis()
        val lastCheck = prefs(ctx).getLong(KEY_TOKEN_CHECKED_AT, 0L)
        // Check at most once per 24 hours
        if (now - lastCheck < 24 * 60 * 60 * 1000L) return@withContext true
        // Client-side expiry (no network): if the JWT's own `exp` claim is in the past,
        // the token is expired — skip the server round-trip.
        jwtExpiryMillis(jwt)?.let { if (now >= it) return@withContext false }
        // Verify token with a lightweight API call
        return@withContext try {
            val request = Request.Builder()
                .url("$BASE_URL/api/user/subscription")
                .header("Authorization", "Bearer $jwt")
                .get()
                .build()
            // Only an explicit 401 means invalid. Any other status, including 5xx, counts as valid
            // and resets the 24-hour window.
            client.newCall(request).execute().use { resp ->
                if (resp.code == 401) {
                    false  // token rejected by server
                } else {
                    // The check time is saved only on a non-401 answer, so after a 401 or a
                    // network error the next call checks again.
                    prefs(ctx).edit().putLong(KEY_TOKEN_CHECKED_AT, now).apply()
                    true
                }
            }
        } catch (_: Exception) {
            // Network error — assume still valid, don't logout on transient failure
            true
        }
    }

    // ---------------------------------------------------------------------------
    // Profile
    // ---------------------------------------------------------------------------

    fun getProfileName(ctx: Context): String = prefs(ctx).getString(KEY_PROFILE_NAME, "") ?: ""

    /**
     * Plain flag in the auth store, set by markNameAsked or by a successful saveProfileName;
     * logout clears it together with everything else.
     */
    fun wasNameAsked(ctx: Context): Boolean = prefs(ctx).getBoolean("profile_name_asked", false)

    fun markNameAsked(ctx: Context) = prefs(ctx).edit().putBoolean("profile_name_asked", true).apply()

    data class ProfileInfo(
        val name: String,
        val nameChosen: Boolean,
        val suggestedName: String
    )

    /**
     * Loads the profile and caches the name locally so getProfileName works without a request.
     */
    suspend fun fetchProfile(ctx: Context): Result<ProfileInfo> = withContext(Dispatchers.IO) {
        val jwt = getJwt(ctx) ?: return@withContext Result.failure(Exception("Not authenticated"))
        try {
            val request = Request.Builder()
                .url("$BASE_URL/api/user/profile")
                .header("Authorization", "Bearer $jwt")
                .get()
                .build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext Result.failure(Exception("HTTP ${resp.code}"))
                val json = JSONObject(resp.body.string())
                val name = json.optString("name", "")
                // A missing name_chosen counts as true, so a profile without the field is treated
                // as already named.
                val nameChosen = json.optBoolean("name_chosen", true)
                val suggested = json.optString("suggested_name", name)
                // Even an empty name from the server overwrites the cached name.
                prefs(ctx).edit().putString(KEY_PROFILE_NAME, name).apply()
                Result.success(ProfileInfo(name, nameChosen, suggested))
            }
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Submits a new display name and returns the name the server reports as saved.
     */
    suspend fun saveProfileName(ctx: Context, name: String): Result<String> = withContext(Dispatchers.IO) {
        val jwt = getJwt(ctx) ?: return@withContext Result.failure(Exception("Not authenticated"))
        try {
            val body = JSONObject().put("name", name).toString().toRequestBody(JSON_TYPE)
            val request = Request.Builder()
                .url("$BASE_URL/api/user/profile/name")
                .header("Authorization", "Bearer $jwt")
                .post(body)
                .build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext Result.failure(Exception("HTTP ${resp.code}: ${resp.body.string()}"))
                val json = JSONObject(resp.body.string())
                // The server's echoed name is preferred, so any change it made is what gets
                // cached. The submitted name is used only when the reply has no "name".
                val savedName = json.optString("name", name)
                prefs(ctx).edit().putString(KEY_PROFILE_NAME, savedName).apply()
                markNameAsked(ctx)
                Result.success(savedName)
            }
        } catch (e: Exception) { Result.failure(e) }
    }

    /**
     * Client-side expiry of a JWT from its `exp` claim (seconds → millis), without any
     * network call. Returns null if the token has no parseable `exp`.
     */
    internal fun jwtExpiryMillis(jwt: String): Long? {
        // Reads the JWT payload locally. The signature is not checked, so the value serves only to
        // skip a request for a token that has certainly expired.
        return try {
            // The payload is the second dot-separated segment, so a string with no dot returns
            // null.
            val parts = jwt.split(".")
            if (parts.size < 2) return null
            // base64url, no padding, no wrap
            val payload = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            // Decoding or JSON errors are caught below, and an unreadable token yields null
            // (expiry unknown) instead of an exception.
            val json = JSONObject(String(payload, Charsets.UTF_8))
            val expSeconds = json.optLong("exp", 0L)
            // A missing, zero or negative exp gives null. Otherwise seconds become milliseconds,
            // e.g. 1700000000 → 1700000000000.
            if (expSeconds <= 0L) null else expSeconds * 1000L
        } catch (_: Exception) {
            null
        }
    }

    // ---------------------------------------------------------------------------
    // Subscription
    // ---------------------------------------------------------------------------

    data class SubscriptionInfo(
        val hasSubscription: Boolean,
        val subscriptionUrl: String?,
        val expiresAt: String?,
        val message: String?,
        val serverAccesses: List<ServerAccessInfo> = emptyList(),
        val trafficUsedBytes: Long = 0L,
        val trafficLimitBytes: Long = 0L,
        val announcement: String? = null
    )

    /** One entry of the `server_accesses` array of the subscription. */
    data class ServerAccessInfo(
        val productId: Int,
        val code: String,
        val name: String,
        val subscriptionUrl: String?,
        val rawUrl: String?,
        val expiresAt: String?,
        val trafficLimitBytes: Long = 0L,
        val routerDefault: Boolean = false
    )

    /**
     * Parses the server_accesses array from a JSON response.
     */
    internal fun parseServerAccesses(json: JSONObject): List<ServerAccessInfo> {
        /**
         * An absent or non-array "server_accesses" field yields an empty list, not an error.
         */
        val arr = json.optJSONArray("server_accesses") ?: return emptyList()
        val list = mutableListOf<ServerAccessInfo>()
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped, so indexes in the result may not
            // match the source array.
            val obj = arr.optJSONObject(i) ?: continue
            // name falls back to the code when blank, and to the fixed default label when the code
            // is missing too. Optional URLs and the expiry go through optString with a null
            // fallback.
            list.add(
                ServerAccessInfo(
                    productId = obj.optInt("product_id", 0),
                    code = obj.optString("code", ""),
                    name = obj.optString("name", "").ifBlank { obj.optString("code", "Сервер") },
                    subscriptionUrl = obj.optString("subscription_url", null),
                    rawUrl = obj.optString("raw_url", null),
                    expiresAt = obj.optString("expires_at", null),
                    trafficLimitBytes = obj.optLong("traffic_limit_bytes", 0L),
                    routerDefault = obj.optBoolean("router_default", false)
                )
            )
        }
        return list
    }

    /**
     * Loads the subscription and, as side effects, persists the announcement, URL and expiry for
     * offline use.
     */
    suspend fun fetchSubscription(ctx: Context): Result<SubscriptionInfo> =
        withContext(Dispatchers.IO) {
            val jwt = getJwt(ctx) ?: return@withContext Result.failure(Exception("Not authenticated"))
            try {
                val request = Request.Builder()
                    .url("$BASE_URL/api/user/subscription")
                    .header("Authorization", "Bearer $jwt")
                    .get()
                    .build()
                // Bodies with 4xx codes still go on to parsing, because the server puts its "no
                // data" and error answers in JSON.
                client.newCall(request).execute().use { resp ->
                    // Server "no data" bodies carry HTTP 4xx but are handled below.
                    // Only a genuine 5xx/transport error short-circuits here.
                    if (resp.code >= 500) return@withContext Result.failure(Exception("HTTP ${resp.code}"))
                    // A body that is not JSON throws here and comes back as a failure through the
                    // catch below.
                    val json = JSONObject(resp.body.string())
                    // A not_authenticated error ends the local session
                    if (json.optString("error") == "not_authenticated") {
                        // The server's not_authenticated error logs out locally before the failure
                        // is returned, so callers should expect the stored account to be gone
                        // afterwards.
                        logout(ctx)
                        return@withContext Result.failure(Exception("not_authenticated"))
                    }
                    val subUrl = json.optString("subscription_url", null)
                    val expiresAt = json.optString("expires_at", null)
                    val message = json.optString("message", null)
                    val accesses = parseServerAccesses(json)
                    val trafficUsed = json.optLong("traffic_used_bytes", 0L)
                    val trafficLimit = json.optLong("traffic_limit_bytes", 0L)
                    val announcement = json.optString("announcement", null)
                    // Persist the announcement so it can be shown offline.
                    ctx.applicationContext.getSharedPreferences("konor_app_texts", Context.MODE_PRIVATE)
                        .edit().putString("last_announcement", announcement).apply()
                    // Either flag is enough: active=true with no URL still counts as a
                    // subscription, and so does a URL without "active".
                    val hasSub = json.optBoolean("active", false) || !subUrl.isNullOrBlank()
                    // Stored values are only overwritten, never cleared, so a reply without a URL
                    // or expiry keeps the previously saved ones.
                    if (hasSub && !subUrl.isNullOrBlank()) saveSubscriptionUrl(ctx, subUrl)
                    if (!expiresAt.isNullOrBlank()) saveExpiresAt(ctx, expiresAt)
                    Result.success(
                        SubscriptionInfo(
                            hasSubscription = hasSub,
                            subscriptionUrl = subUrl,
                            expiresAt = expiresAt,
                            message = message,
                            serverAccesses = accesses,
                            trafficUsedBytes = trafficUsed,
                            trafficLimitBytes = trafficLimit,
                            announcement = announcement
                        )
                    )
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Values parsed from subscription response headers. Zero means the field was absent or
     * unparsable, and announce is null when neither announce header is set.
     */
    data class SubHeaderInfo(
        val announce: String? = null,
        val uploadBytes: Long = 0,
        val downloadBytes: Long = 0,
        val totalBytes: Long = 0,
        val expireTimestamp: Long = 0
    )

    // ---------------------------------------------------------------------------
    // News (public, no auth)
    // ---------------------------------------------------------------------------

    data class NewsPost(
        val id: String,
        val text: String,
        val date: String,
        val url: String
    )

    /** Fetches the latest news posts. */
    suspend fun fetchNews(): Result<List<NewsPost>> = withContext(Dispatchers.IO) {
        /**
         * Public endpoint, sent without a token. An absent "posts" array is an empty success,
         * while ok=false is a failure.
         */
        try {
            val request = Request.Builder()
                .url("$BASE_URL/api/news")
                .get()
                .build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext Result.failure(Exception("HTTP ${resp.code}"))
                val json = JSONObject(resp.body.string())
                if (!json.optBoolean("ok", false)) return@withContext Result.failure(Exception("API error"))
                val arr = json.optJSONArray("posts") ?: return@withContext Result.success(emptyList())
                // getJSONObject throws on an entry that is not an object, so one such entry fails
                // the whole call instead of being skipped.
                val list = (0 until arr.length()).map { i ->
                    val obj = arr.getJSONObject(i)
                    NewsPost(
                        id = obj.optString("id", ""),
                        text = obj.optString("text", ""),
                        date = obj.optString("date", ""),
                        url = obj.optString("url", "")
                    )
                }
                Result.success(list)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ---------------------------------------------------------------------------
    // Referral invite texts from the app config, cached locally for offline use.
    // ---------------------------------------------------------------------------

    /** Referral-page text blocks. `contest` is null when not set. */
    data class InviteTexts(val title: String, val subtitle: String, val contest: String?)

    private const val APP_TEXTS_PREFS = "konor_app_texts"

    /**
     * Parses a string holding a top-level "referral" object. Null, blank, unparsable input or a
     * missing or blank subtitle all return null.
     */
    internal fun parseInviteTexts(json: String?): InviteTexts? {
        if (json.isNullOrBlank()) return null
        return try {
            // optJSONObject returns null when "referral" is absent or not an object, which ends
            // parsing with null.
            val ref = JSONObject(json).optJSONObject("referral") ?: return null
            val subtitle = ref.optString("subtitle")
            if (subtitle.isBlank()) return null
            // Both JSON null and a blank string map to a null contest, so the caller can hide that
            // block.
            val contest = if (ref.isNull("contest")) null
                else ref.optString("contest").ifBlank { null }
            // A blank title is replaced by the fixed default text, but a blank subtitle is not
            // replaced: it makes the whole result null.
            InviteTexts(
                title = ref.optString("title").ifBlank { "Пригласите друга" },
                subtitle = subtitle,
                contest = contest
            )
        } catch (e: Exception) {
            null
        }
    }

    /** Last cached invite texts (or null). Instant, for first paint before the fetch. */
    fun cachedInviteTexts(ctx: Context): InviteTexts? =
        parseInviteTexts(
            ctx.applicationContext
                .getSharedPreferences(APP_TEXTS_PREFS, Context.MODE_PRIVATE)
                .getString("app_config", null)
        )

    /**
     * Fetch the public app-config and return the referral texts, persisting the
     * raw block to SharedPreferences so it survives offline. Returns the parsed texts,
     * or null on any failure (caller keeps the current/cached values).
     */
    suspend fun fetchInviteTexts(ctx: Context): InviteTexts? = withContext(Dispatchers.IO) {
        // Loads the public config and returns the parsed texts. Only when the referral block
        // arrives as a string is it also cached, in the form cachedInviteTexts reads.
        try {
            val request = Request.Builder()
                .url("$BASE_URL/api/app/config")
                .get()
                .build()
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val body = resp.body.string()
                // The body is parsed here and again below. A non-JSON body throws, is caught, and
                // yields null.
                if (!JSONObject(body).optBoolean("ok", false)) return@withContext null
                // strings.referral is expected as a string holding JSON. For example
                // "{\"subtitle\":\"Hi\"}" is parsed and wrapped as {"referral":{"subtitle":"Hi"}}.
                val ref = JSONObject(body).optJSONObject("strings")
                    ?.optString("referral")?.takeIf { it.isNotBlank() }
                val cached = ref?.let { JSONObject().put("referral", JSONObject(it)).toString() }
                // Without that string, the whole body is parsed in the hope that it holds
                // "referral" at the top level. Texts parsed that way are returned but not cached.
                val texts = parseInviteTexts(cached ?: body) ?: return@withContext null
                // The cache is written only after parsing succeeded, so an unusable block never
                // replaces a good cached one.
                if (cached != null) {
                    ctx.applicationContext
                        .getSharedPreferences(APP_TEXTS_PREFS, Context.MODE_PRIVATE)
                        .edit().putString("app_config", cached)
                        .apply()
                }
                texts
            }
        } catch (_: Exception) {
            null
        }
    }

    // ---------------------------------------------------------------------------
    // Support chat
    // ---------------------------------------------------------------------------

    data class ChatMessage(
        val id: Int,
        val ticketId: Int,
        val senderRole: String,
        val body: String,
        val contentType: String,
        val createdAt: String?
    )

    data class TicketData(
        val id: Int,
        val status: String,
        val messages: List<ChatMessage>
    )

    /** Loads the user's support ticket with its messages; success(null) when there is no ticket yet. */
    suspend fun getTicket(ctx: Context): Result<TicketData?> = withContext(Dispatchers.IO) {
        /**
         * Loads the ticket and its messages. A success with null means ok=true but no ticket
         * object.
         */
        val jwt = getJwt(ctx) ?: return@withContext Result.failure(Exception("Not authenticated"))
        try {
            val request = Request.Builder()
                .url("$BASE_URL/api/user/ticket")
                .header("Authorization", "Bearer $jwt")
                .get()
                .build()
            client.newCall(request).execute().use { resp ->
                val json = JSONObject(resp.body.string())
                val ticket = json.optJSONObject("ticket")
                // ok=false is a failure even when a ticket object is present, and the HTTP status
                // itself is never checked.
                if (!json.optBoolean("ok")) {
                    return@withContext Result.failure(Exception(json.optString("error", "ticket unavailable")))
                }
                if (ticket == null) return@withContext Result.success(null)
                val list = mutableListOf<ChatMessage>()
                // Messages come from the top-level "messages" array, not from inside the ticket
                // object. A missing array gives a ticket with no messages.
                val arr = json.optJSONArray("messages")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val m = arr.optJSONObject(i) ?: continue
                        list.add(
                            ChatMessage(
                                id = m.optInt("id"),
                                ticketId = m.optInt("ticket_id"),
                                senderRole = m.optString("sender_role"),
                                body = m.optString("body"),
                                contentType = m.optString("content_type"),
                                createdAt = m.optString("created_at", null),
                            )
                        )
                    }
                }
                Result.success(TicketData(ticket.optInt("id"), ticket.optString("status"), list))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Sends a diagnostics report for the support ticket. */
    suspend fun sendDiagnostics(
        ctx: Context, report: String, text: String, reason: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Posts the report, text and reason as one JSON body to the ticket's diagnostics endpoint.
        val jwt = getJwt(ctx) ?: return@withContext Result.failure(Exception("Not authenticated"))
        try {
            val body = JSONObject()
                .put("report", report)
                .put("text", text)
                .put("reason", reason)
                .toString().toRequestBody(JSON_TYPE)
            val request = Request.Builder()
                .url("$BASE_URL/api/user/ticket/diagnostics")
                .header("Authorization", "Bearer $jwt")
                .post(body)
                .build()
            client.newCall(request).execute().use { resp ->
                val json = JSONObject(resp.body.string())
                // Success depends only on ok=true in the body. The HTTP status is not checked, and
                // a non-JSON body throws and ends up in the catch.
                if (json.optBoolean("ok")) Result.success(Unit)
                else Result.failure(Exception(json.optString("error", "send failed")))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun sendMessage(ctx: Context, text: String): Result<ChatMessage> =
        withContext(Dispatchers.IO) {
            // Posts one reply and returns the stored message as the server echoes it back.
            val jwt = getJwt(ctx) ?: return@withContext Result.failure(Exception("Not authenticated"))
            try {
                val payload = JSONObject().put("body", text)
                val request = Request.Builder()
                    .url("$BASE_URL/api/user/ticket/reply")
                    .header("Authorization", "Bearer $jwt")
                    .post(payload.toString().toRequestBody(JSON_TYPE))
                    .build()
                client.newCall(request).execute().use { resp ->
                    val json = JSONObject(resp.body.string())
                    val m = json.optJSONObject("message")
                    // A reply is accepted only when ok=true and a "message" object is present.
                    // Otherwise the server's error text, or a fixed fallback, becomes the failure
                    // message.
                    if (!json.optBoolean("ok") || m == null) {
                        return@withContext Result.failure(Exception(json.optString("error", "send failed")))
                    }
                    Result.success(
                        ChatMessage(
                            id = m.optInt("id"),
                            ticketId = m.optInt("ticket_id"),
                            senderRole = m.optString("sender_role"),
                            body = m.optString("body"),
                            contentType = m.optString("content_type"),
                            createdAt = m.optString("created_at", null),
                        )
                    )
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * Fetch subscription URL and return response headers as SubHeaderInfo.
     * Used to get traffic usage (subscription-userinfo) and announce header.
     * Returns null on an HTTP error or any failure.
     */
    suspend fun fetchSubscriptionHeaders(subscriptionUrl: String): SubHeaderInfo? = withContext(Dispatchers.IO) {
        // Unlike the other calls this sends no Bearer header and returns null on failure. The URL
        // is used as given, so a malformed one throws and is logged.
        try {
            val request = Request.Builder().url(subscriptionUrl).get().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                // A non-blank "announce" header wins, and "X-Announce" is consulted only if it is
                // absent or blank.
                val announce = response.header("announce")?.takeIf { it.isNotBlank() }
                    ?: response.header("X-Announce")?.takeIf { it.isNotBlank() }
                // Expected form: "upload=100; download=250; total=1000; expire=1700000000". That
                // example yields 100, 250, 1000 and 1700000000.
                val subInfo = response.header("subscription-userinfo")
                var upload = 0L; var download = 0L; var total = 0L; var expire = 0L
                if (!subInfo.isNullOrEmpty()) {
                    // Each ";"-separated part is split only at its first "=". A part without "="
                    // is skipped.
                    for (part in subInfo.split(";")) {
                        val kv = part.split("=", limit = 2)
                        if (kv.size != 2) continue
                        // Values that are not numbers are skipped, so the field keeps its 0
                        // default.
                        val v = kv[1].trim().toLongOrNull() ?: continue
                        // Unknown keys are ignored, and a repeated key keeps the last value seen.
                        when (kv[0].trim()) {
                            "upload" -> upload = v
                            "download" -> download = v
                            "total" -> total = v
                            "expire" -> expire = v
                        }
                    }
                }
                SubHeaderInfo(announce, upload, download, total, expire)
            }
        } catch (e: Exception) {
            android.util.Log.w("KonorApi", "fetchSubscriptionHeaders failed", e)
            null
        }
    }
}
