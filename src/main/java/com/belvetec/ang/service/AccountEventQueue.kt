/*
 * Buffers events for the current account in a bounded queue guarded by one lock, and hands them
 * out in batches that are removed only when acknowledged. Changing or clearing the account empties
 * the queue and bumps a generation counter. A batch() snapshot passed later to accept() therefore
 * removes entries only if the account and generation still match, and stale batches change
 * nothing.
 */
package com.belvetec.ang.service

import java.util.concurrent.locks.ReentrantLock
import kotlin.collections.ArrayDeque
import kotlin.concurrent.withLock

class AccountEventQueue<T>(
    private val capacity: Int = 100,
    private val batchSize: Int = 20
) {
    data class Batch<T>(
        val account: String,
        val generation: Long,
        val entries: List<Pair<Long, T>>
    ) {
        val values: List<T> get() = entries.map { it.second }
    }

    private var account: String? = null
    private var generation = 0L
    private var sequence = 0L
    private val events = ArrayDeque<Pair<Long, T>>()
    private val lock = ReentrantLock()

    fun switchAccount(next: String?) {
        lock.withLock {
            if (account != next) {
                account = next
                // Any batch taken before this switch now fails isCurrent, so accepting it removes
                // nothing.
                generation++
                events.clear()
            }
        }
    }

    fun clear() {
        lock.withLock {
            generation++
            events.clear()
            account = null
        }
    }

    fun tryClear(): Boolean {
        // Returns false at once instead of blocking; the lock is reentrant, so clear() can lock it
        // again.
        if (!lock.tryLock()) return false
        return try {
            clear()
            true
        } finally {
            lock.unlock()
        }
    }

    fun add(value: T) {
        lock.withLock {
            // With no account set, the value is dropped.
            if (account != null) appendAtCapacity(value)
        }
    }

    fun tryAdd(owner: String, value: T): Boolean {
        if (!lock.tryLock()) return false
        return try {
            if (account != owner) return false
            appendAtCapacity(value)
            true
        } finally {
            lock.unlock()
        }
    }

    // Drops the oldest events once the queue is full.
    private fun appendAtCapacity(value: T) {
        while (events.size >= capacity) {
            events.removeFirst()
        }
        // Sequence numbers never reset, so they still identify entries after evictions; with
        // capacity 2 holding 1 and 2, adding a value evicts 1 and stores 3.
        events.addLast(++sequence to value)
    }

    fun batch(): Batch<T>? = lock.withLock {
        account?.takeIf { events.isNotEmpty() }
            ?.let { Batch(it, generation, events.take(batchSize)) }
    }

    fun isCurrent(batch: Batch<T>): Boolean = lock.withLock {
        batch.account == account && batch.generation == generation
    }

    fun accept(batch: Batch<T>) = lock.withLock {
        if (isCurrent(batch)) {
            // Matching by sequence rather than position leaves alone the entries added after the
            // batch was taken.
            val releasedSequences = batch.entries.mapTo(mutableSetOf()) { it.first }
            events.removeAll { it.first in releasedSequences }
        }
    }
}
