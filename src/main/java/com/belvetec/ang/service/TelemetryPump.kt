/*
 * Buffers telemetry events under a cached session and posts them in batches. record reads only the
 * cached session, while flush re-reads the session, publishes it to the cache and sends a claimed
 * batch. A revision counter shared by invalidate, record and flush is built into every owner key,
 * so work that began before an invalidate is abandoned.
 */
package com.belvetec.ang.service

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class TelemetryPump<T>(
    private val sessionReader: () -> TelemetrySession?,
    private val sender: (TelemetrySession, List<T>) -> TelemetryPostResult,
    private val nowMillis: () -> Long = { System.currentTimeMillis() }
) {
    private val revision = AtomicLong()
    private val queue = AccountEventQueue<T>()
    private val cached = AtomicReference<TelemetrySession?>()
    private var activeOwner: String? = null
    private var retryAt = 0L
    private var rejectedToken: String? = null

    /** Never calls [sessionReader]; only the cached session is used. */
    fun record(createEvent: () -> T): Boolean = try {
        val generation = revision.get()
        // Traffic recording uses only the in-memory snapshot.
        cached.get()?.let { session ->
            val event = createEvent()
            // Rechecked after createEvent runs, so an event built across an invalidate is not
            // queued.
            if (generation != revision.get()) return false
            // The event is only queued if its owner key matches the queue's current owner.
            queue.tryAdd(ownerKey(session, generation), event)
        } ?: false
    } catch (_: Exception) {
        false
    }

    /**
     * Atomically denies new events while a login session is being replaced and clears
     * the cached session and the queued events.
    */
    fun invalidate() {
        revision.incrementAndGet()
        cached.set(null)
        queue.tryClear()
    }

    fun flush() {
        val generation = revision.get()
        // The batch is claimed before the session is read, and it is sent only if it matches the
        // resolved owner and is still current.
        val claim = queue.batch()
        val session = try {
            sessionReader()
        } catch (_: Exception) {
            cached.set(null)
            return
        }
        if (generation != revision.get()) return
        if (session == null) {
            cached.set(null)
            // No session: drop all queued events.
            queue.clear()
            activeOwner = null
            return
        }
        val owner = ownerKey(session, generation)
        // A new account, auth generation or revision resets the backoff and the rejected token.
        if (activeOwner != owner) { activeOwner = owner; retryAt = 0L; rejectedToken = null }
        queue.switchAccount(owner)
        cached.set(session)
        // Account/auth invalidation raced after we published the cached session;
        // never let the stale value survive for the next hot-path read.
        if (generation != revision.get()) { cached.compareAndSet(session, null); return }
        if (claim == null || claim.account != owner || !queue.isCurrent(claim)) return
        // After AUTH_REJECTED, nothing is sent again until the session carries a different token.
        if (session.token == rejectedToken || nowMillis() < retryAt) return
        val result = try {
            sender(session, claim.values)
        } catch (_: Exception) {
            TelemetryPostResult(TelemetryResponse.RETRY)
        }
        when (result.response) {
            TelemetryResponse.ACCEPTED,
            TelemetryResponse.DROP -> queue.accept(claim)
            TelemetryResponse.AUTH_REJECTED -> rejectedToken = session.token
            TelemetryResponse.RETRY -> {
                // A retryAfterSeconds of 5 waits 30 s, and one of 7200 waits 3600 s.
                retryAt = nowMillis() + result.retryAfterSeconds.coerceIn(30, 3600) * 1000L
            }
        }
    }

    private fun ownerKey(session: TelemetrySession, generation: Long): String = "${session.queueOwner}\u0000$generation"
}
