package com.belvetec.ang.service

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Минимальный telemetry-клиент.
 * Буфер событий + периодический flush каждые 30 секунд на POST /api/events.
 */
object TelemetryClient {

    private const val TAG = "TelemetryClient"
    private const val FLUSH_INTERVAL_MS = 30_000L
    private const val BATCH_SIZE = 20
    private const val MAX_QUEUE = 100

    /**
     * SupervisorJob stops one failed flush from cancelling the periodic loop.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val queue = ArrayDeque<JSONObject>()
    @Volatile private var initialized = false

    @Volatile var serverUrl: String = ""
    @Volatile var platform: String = "android"

    /** Установить base_url сервера и запустить периодический flush. */
    fun init(baseUrl: String) {
        if (initialized) return
        initialized = true
        this.serverUrl = baseUrl.trimEnd('/')
        scope.launch {
            while (isActive) {
                // Waits first, so the first periodic flush runs 30 s after init.
                delay(FLUSH_INTERVAL_MS)
                flush()
            }
        }
        Log.d(TAG, "init baseUrl=$serverUrl")
    }

    /**
     * Записать событие. Не бросает — все ошибки логируются и подавляются.
     * @param name имя события
     * @param telegramId Telegram ID пользователя (если известен)
     * @param sessionId UUID сессии VPN
     * @param props произвольные расширенные поля JSON
     */
    fun track(
        name: String,
        telegramId: Long? = null,
        sessionId: String? = null,
        props: Map<String, Any?> = emptyMap(),
    ) {
        // Events tracked before init are dropped.
        if (serverUrl.isEmpty()) return
        runCatching {
            val event = JSONObject().apply {
                put("name", name)
                if (telegramId != null) put("telegram_id", telegramId)
                if (sessionId != null) put("session_id", sessionId)
                // Seconds, e.g. 12_345 ms gives 12.
                put("ts", System.currentTimeMillis() / 1000)
                put("properties", JSONObject().apply {
                    props.forEach { (k, v) -> put(k, v) }
                })
            }
            synchronized(queue) {
                queue.addLast(event)
            }
            // Авто-flush при достижении BATCH_SIZE — запускаем в IO scope, не блокируем вызывающий
            val size = synchronized(queue) { queue.size }
            // Several flushes may launch at once; each takes the next batch, or finds the queue empty
            // and returns.
            if (size >= BATCH_SIZE) {
                scope.launch { flush() }
            }
        }.onFailure { Log.w(TAG, "track failed: ${it.message}") }
    }

    /** Отправить накопленные события. Вызывается периодически и при заполнении пакета. */
    suspend fun flush(): Unit = withContext(Dispatchers.IO) {
        val batch: List<JSONObject>
        synchronized(queue) {
            if (queue.isEmpty()) return@withContext
            // Up to BATCH_SIZE events are taken from the head under the lock, so track can keep
            // adding while the send runs.
            batch = queue.take(BATCH_SIZE)
            repeat(batch.size) { queue.removeFirst() }
        }

        runCatching {
            val payload = JSONObject().apply {
                put("platform", platform)
                put("events", JSONArray(batch))
            }
            val body = payload.toString().toByteArray(Charsets.UTF_8)
            val url = URL("${serverUrl}/api/events")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                doOutput = true
                connectTimeout = 5000
                readTimeout = 5000
            }
            try {
                conn.outputStream.use { it.write(body) }
                // Reading the status sends the request. Any status counts as delivered; only an
                // exception requeues the batch.
                val code = conn.responseCode
                Log.d(TAG, "flush n=${batch.size} status=$code")
            } finally {
                conn.disconnect()
            }
        }.onFailure { e ->
            Log.w(TAG, "flush failed: ${e.message}")
            // Возвращаем события обратно в начало очереди если send упал
            synchronized(queue) {
                // The batch goes back to the head of the queue so order is kept. If 100 or more
                // events are already queued it is dropped, and a retry can leave up to 119 queued
                // (99 + 20).
                if (queue.size < MAX_QUEUE) {
                    queue.addAll(0, batch)
                }
            }
        }
    }
}
