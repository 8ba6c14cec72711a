/*
 * Runs auth reads and writes under one lock, so each check-then-write step completes without
 * interleaving.
 */
package com.belvetec.ang.ui.consumer

import java.security.MessageDigest

/**
 * Serializes local auth transitions and rejects a refresh result if the token that started
 * the request has since been replaced.
 */
class AuthSessionGuard {
    private val lock = Any()

    fun <T> access(action: () -> T): T = synchronized(lock) { action() }

    fun applyRefresh(expectedToken: String, readCurrent: () -> String, write: () -> Unit): Boolean = access {
        // If the stored token no longer equals the one the refresh started with, nothing is
        // written and false is returned.
        if (readCurrent() != expectedToken) return@access false
        write(); true
    }

    /**
     * Returns the stored auth generation, or derives it as the SHA-256 hex of the token
     * and writes it while holding the lock.
     */
    fun ensureGeneration(
        token: String,
        readCurrent: () -> String?,
        write: (String) -> Unit
    ): String = access {
        // A stored generation is returned unchanged; otherwise 64 lowercase hex characters are
        // derived and written before being returned.
        readCurrent() ?: MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .also(write)
    }
}
