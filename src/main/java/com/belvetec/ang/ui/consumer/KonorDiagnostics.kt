/*
 * Builds a plain-text problem report on the IO dispatcher. It holds device and build info,
 * settings without credential-like keys, the selected server, recent log lines of this process and
 * network checks. Sections are appended in a fixed order into one string. The network section
 * blocks on TCP connects to the API host, the selected server and the core's local inbound port.
 * tcpPing and coreListening are public, and the location list uses tcpPing for its latency column.
 */
package com.belvetec.ang.ui.consumer

import android.content.Context
import android.os.Build
import android.os.Process
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.util.JsonUtil
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Диагностика для отчёта о проблеме. */
object KonorDiagnostics {

    // Файлы настроек без учётных данных: настройки MmkvManager и экранные настройки.
    private val SETTINGS_PREFS = listOf("konor_settings", "konor_prefs")
    // Ключи с паролями, ключами, токенами и ссылками подписок в отчёт не попадают.
    private val SECRET_KEY = Regex("pass|user|token|jwt|secret|key|auth|cookie|uuid|private|url", RegexOption.IGNORE_CASE)
    /**
     * Passed to logcat as -t and applied again to the text that was read.
     */
    private const val LOG_LINES = 300
    /**
     * Connect timeout for tcpPing. The core check uses its own 1.5 s.
     */
    private const val CONNECT_TIMEOUT_MS = 3_000

    /** Текст диагностики для отчёта; может собираться до минуты. */
    suspend fun build(ctx: Context, reason: String?): String = withContext(Dispatchers.IO) {
        buildString {
            appendLine("Отчёт Конора, ${Date()}")
            appendLine("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Конор 2.0.5 (сборка ${BuildConfig.VERSION_NAME}, ${BuildConfig.VERSION_CODE}, ${BuildConfig.DISTRIBUTION})")
            // A null or blank reason is omitted. Otherwise it is printed trimmed.
            if (!reason.isNullOrBlank()) appendLine("Причина: ${reason.trim()}")

            appendLine()
            appendLine("== Настройки ==")
            // The auth type is printed only when logged in. A null expiry prints a dash.
            appendLine("вход: ${if (KonorApiClient.isLoggedIn(ctx)) KonorApiClient.getAuthType(ctx) else "нет"}, подписка до: ${KonorApiClient.getExpiresAt(ctx) ?: "—"}")
            for (name in SETTINGS_PREFS) {
                // Entries are sorted by key, and any key containing a SECRET_KEY fragment, in any
                // case, is dropped. For example, "api_token" is skipped. Values are printed with
                // their toString, so sets appear in bracket form.
                ctx.getSharedPreferences(name, Context.MODE_PRIVATE).all.toSortedMap()
                    .filterKeys { !SECRET_KEY.containsMatchIn(it) }
                    .forEach { (key, value) -> appendLine("$key = $value") }
            }

            appendLine()
            appendLine("== Сервер ==")
            // If no guid is saved or the config does not decode, profile is null and the line
            // reads as not selected. The same profile feeds the server check below.
            val profile = MmkvManager.getSelectServer()?.let { MmkvManager.decodeServerConfig(it) }
            appendLine(profile?.let { "${it.remarks} (${it.configType})" } ?: "не выбран")

            appendLine()
            appendLine("== Журнал ==")
            // An empty or whitespace-only log is replaced by a placeholder line.
            appendLine(recentLog().ifBlank { "журнал приложения недоступен" })

            appendLine()
            appendLine("== Сеть ==")
            // Only the host of BASE_URL is used, and it is always checked on port 443.
            val api = URI(KonorApiClient.BASE_URL).host
            appendLine("API $api:443 — ${tcpCheck(api, 443)}")
            val host = profile?.server?.takeIf { it.isNotBlank() }
            val port = profile?.serverPort?.toIntOrNull()
            // The check is skipped unless the host is non-blank and the port parses as an Int. For
            // example, port "abc" gives null and skips it.
            appendLine(if (host == null || port == null) "сервер — нет адреса для проверки" else "сервер $host:$port — ${tcpCheck(host, port)}")
            // runCatching keeps a malformed core config from aborting the whole report. It then
            // shows as "check unavailable".
            val core = runCatching { coreListening() }
            appendLine("ядро — " + core.fold({ if (it) "принимает соединения" else "не слушает" }, { "проверка недоступна" }))
        }
    }

    /** Последние строки журнала своего процесса; пусто, если система его не отдаёт. */
    private fun recentLog(): String = runCatching {
        // -d dumps the log and exits, -t keeps the last N lines and --pid limits output to this
        // process. Stderr is merged, so logcat's own error text ends up in text.
        val process = ProcessBuilder("logcat", "-d", "-t", "$LOG_LINES", "--pid=${Process.myPid()}")
            .redirectErrorStream(true).start()
        val text = process.inputStream.bufferedReader().use { it.readText() }
        // Waits at most 5 s for the process after its output has been read to the end.
        process.waitFor(5, TimeUnit.SECONDS)
        // Any exception in this block yields "" and the placeholder line above.
        text.lines().takeLast(LOG_LINES).joinToString("\n").trim()
    }.getOrDefault("")

    /**
     * Success prints milliseconds. Failure prints the exception's simple class name, for example
     * SocketTimeoutException.
     */
    private fun tcpCheck(host: String, port: Int): String =
        tcpPing(host, port).fold({ "доступен ($it мс)" }, { "недоступен: ${it.javaClass.simpleName}" })

    /** Миллисекунды до установки TCP-соединения с [host]:[port] или ошибка соединения. */
    fun tcpPing(host: String, port: Int): Result<Long> {
        // Elapsed nanoseconds are divided by 1,000,000 with truncation. For example, 42,700,000 ns
        // becomes 42 ms.
        val started = System.nanoTime()
        // use closes the socket whether the connect succeeds or throws, and the failure is kept
        // inside the Result.
        return runCatching { Socket().use { it.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS) } }
            .map { (System.nanoTime() - started) / 1_000_000 }
    }

    /** Пинг сервера; null — адреса нет или сервер не ответил. */
    fun tcpPing(profile: ProfileItem?): Long? {
        // Returns null without connecting if the profile is null, the host is blank or the port is
        // not numeric.
        val host = profile?.server?.takeIf { it.isNotBlank() } ?: return null
        val port = profile.serverPort?.toIntOrNull() ?: return null
        return tcpPing(host, port).getOrNull()
    }

    /** Принимает ли локальный инбаунд ядра соединения. */
    fun coreListening(): Boolean {
        // Первый инбаунд с портом из конфига, с которым работает ядро.
        val port = JsonUtil.parseString(V2RayServiceManager.coreConfig)?.getAsJsonArray("inbounds")
            ?.firstOrNull { it.isJsonObject && it.asJsonObject.has("port") }?.asJsonObject?.get("port")?.asInt
            ?: return false
        // Returns false if there is no config, no inbound has a port, or the connect fails within
        // 1.5 s.
        return runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 1_500) } }.isSuccess
    }
}
