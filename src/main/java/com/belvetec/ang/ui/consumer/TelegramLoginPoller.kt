/*
 * Polls a login code on the given scope until a poll succeeds, an error ends it, or the attempts
 * run out, then reports once through onSuccess or onFailure. start records the code and the lazily
 * launched job before starting it, so the job is stored even if the coroutine runs at once. A
 * second start with the same code returns the stored job, while a new code cancels the old one.
 */
package com.belvetec.ang.ui.consumer

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class TelegramLoginPoller<T : Any>(
    private val scope: CoroutineScope,
    private val poll: suspend (String) -> Result<T>,
    private val onSuccess: (T) -> Unit,
    private val onFailure: (TelegramLoginFailure) -> Unit,
    private val pause: suspend () -> Unit = { delay(POLL_INTERVAL_MILLIS) },
    private val maxAttempts: Int = MAX_ATTEMPTS
) {
    private var job: Job? = null
    private var activeCode: String? = null

    fun start(code: String): Job {
        if (activeCode == code) {
            // The stored job is returned for a repeated code whether or not it has finished.
            job?.let { existing -> return existing }
        }

        job?.cancel()
        activeCode = code
        return scope.launch(start = CoroutineStart.LAZY) {
            var lastError: Throwable? = null
            repeat(maxAttempts) {
                // Each attempt waits before polling, so the first poll comes after one pause.
                pause()
                // Network errors count as a failed attempt; anything else thrown by poll propagates.
                val result = try {
                    poll(code)
                } catch (e: IOException) {
                    Result.failure(e)
                }
                // If the job was cancelled during poll, for example by a newer start, this throws
                // and neither callback runs.
                ensureActive()
                if (result.isSuccess) {
                    onSuccess(result.getOrThrow())
                    return@launch
                }
                val error = result.exceptionOrNull()
                lastError = error
                when (error) {
                    is CancellationException -> throw error
                    is TelegramAuthExpiredException -> {
                        onFailure(TelegramLoginFailure.EXPIRED)
                        return@launch
                    }
                    is TelegramAuthProtocolException -> {
                        onFailure(TelegramLoginFailure.INVALID_RESPONSE)
                        return@launch
                    }
                    null -> Unit
                    // An IOException falls through to the next attempt.
                    !is IOException -> {
                        onFailure(TelegramLoginFailure.INVALID_RESPONSE)
                        return@launch
                    }
                }
            }
            // lastError stays null only when no attempt ran, as with a maxAttempts of zero, which
            // reports TIMEOUT.
            onFailure(if (lastError != null) TelegramLoginFailure.NETWORK else TelegramLoginFailure.TIMEOUT)
        }.also {
            job = it
            it.start()
        }
    }

    private companion object {
        /**
         * At 60 attempts and 2,000 ms apiece, pauses add up to about 120 seconds.
         */
        const val MAX_ATTEMPTS = 60
        const val POLL_INTERVAL_MILLIS = 2_000L
    }
}
