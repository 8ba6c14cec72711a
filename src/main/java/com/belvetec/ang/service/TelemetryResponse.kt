/*
 * Maps an HTTP status to a telemetry outcome: 404 gives DROP, while 429 and 503 give RETRY.
 */
package com.belvetec.ang.service

enum class TelemetryResponse {
    ACCEPTED,
    RETRY,
    AUTH_REJECTED,
    DROP;

    companion object {
        fun fromStatus(status: Int): TelemetryResponse = when (status) {
            in 200..299 -> ACCEPTED
            401, 403 -> AUTH_REJECTED
            429, in 500..599 -> RETRY
            else -> DROP
        }
    }
}
