/*
 * Passes the current telemetry session across a content provider call and reads it back. call
 * returns the account, token and generation in a Bundle for the "session" method, or an empty
 * Bundle when there is nothing to give. read invokes that method on the provider in the app's own
 * package and rebuilds a TelemetrySession.
 */
package com.belvetec.ang.service

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle

import com.belvetec.ang.ui.consumer.KonorApiClient

class TelemetryIdentityProvider : ContentProvider() {
    override fun onCreate() = true
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Callers from any other UID get an IllegalStateException, so the token is only handed to
        // this app's own processes.
        check(Binder.getCallingUid() == android.os.Process.myUid()) { "Application UID required" }
        if (method != "session") return Bundle.EMPTY
        // A missing context or no current session both give an empty Bundle.
        val session = KonorApiClient.telemetrySession(context ?: return Bundle.EMPTY)
            ?: return Bundle.EMPTY
        return Bundle().apply {
            putString("account", session.account)
            putString("token", session.token)
            putString("generation", session.generation)
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        fun read(context: Context): TelemetrySession? {
            val result = context.contentResolver.call(
                Uri.parse("content://${context.packageName}.telemetry-session"),
                "session",
                null,
                null,
            ) ?: error("Telemetry identity provider unavailable")
            // An empty Bundle has no token and yields null; a token without an account or a
            // generation throws instead.
            val token = result.getString("token") ?: return null
            return TelemetrySession(
                account = result.getString("account")
                    ?: error("Incomplete telemetry identity"),
                token = token,
                generation = result.getString("generation")
                    ?: error("Incomplete telemetry generation"),
            )
        }
    }
}
