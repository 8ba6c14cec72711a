package com.belvetec.ang.service

/** Minimal immutable session needed by the background telemetry worker. */
data class TelemetrySession(
    val account: String,
    val token: String,
    val generation: String = ""
) {
    /** Account plus auth generation; keys the event queue. */
    val queueOwner: String
        get() = "$account\u0000$generation"
}
