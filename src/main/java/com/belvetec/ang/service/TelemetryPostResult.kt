/*
 * Pairs a server response classification with seconds to wait before retrying.
 */
package com.belvetec.ang.service

data class TelemetryPostResult(val response: TelemetryResponse, val retryAfterSeconds: Long = 30)
