/*
 * Runs a user-initiated problem report as a chain of dialogs. showStartFailure offers the report
 * after a failed start and passes its reason on to show. show asks signed-in users for an optional
 * description, then send collects diagnostics and uploads them on a shared main-thread coroutine
 * scope. When the upload ends, the result appears through showSent, a toast, or a plain Toast if
 * the activity is gone.
 */
package com.belvetec.ang.ui.consumer

import android.content.Intent
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belvetec.ang.extension.toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * User-initiated problem reports: diagnostics are collected on demand
 * and uploaded to support together with the user's description.
 */
object KonorReport {

    /**
     * SupervisorJob keeps one failed upload from cancelling the scope for later reports.
     * Main.immediate keeps dialog and toast calls on the main thread. Nothing here cancels the
     * scope, so an upload continues after its activity is destroyed.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Shown after a failed VPN start: explains the failure and offers
     * the report flow; "Закрыть" just dismisses the dialog.
     */
    fun showStartFailure(activity: AppCompatActivity, text: String, reason: String) {
        // A finishing or destroyed activity cannot host a dialog, so the call does nothing in that
        // case.
        if (activity.isFinishing || activity.isDestroyed) return
        MaterialAlertDialogBuilder(activity)
            .setTitle("Не удалось запустить VPN")
            .setMessage(
                text + "\n\nЕсли не помогает — отправьте нам отчёт: Конор сам соберёт всё нужное, и мы разберёмся."
            )
            .setNegativeButton("Закрыть", null)
            .setPositiveButton("Отправить отчёт") { _, _ ->
                show(activity, reason)
            }
            .show()
    }

    /**
     * The reason is null when the user opens a report by hand; in that case no error line is
     * quoted.
     */
    fun show(activity: AppCompatActivity, reason: String? = null) {
        if (activity.isFinishing || activity.isDestroyed) return
        // Signed-out users only get an explanation dialog with no input, so no upload is started.
        if (!KonorApiClient.isLoggedIn(activity)) {
            MaterialAlertDialogBuilder(activity)
                .setTitle("Сообщить о проблеме")
                .setMessage("Чтобы написать в поддержку, войдите в аккаунт.")
                .setPositiveButton("Понятно", null)
                .show()
            return
        }

        val input = EditText(activity).apply {
            hint = "Что случилось? Можно не писать"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            maxLines = 4
            // The description is capped at 2000 characters as it is typed.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(2000))
        }
        // Converts 20dp to pixels. At density 2.75 this gives 55 px at the sides and 27 px on top.
        val padding = (20 * activity.resources.displayMetrics.density).toInt()
        val inputContainer = FrameLayout(activity).apply {
            setPadding(padding, padding / 2, padding, 0)
            addView(input)
        }
        // Quote the last non-blank line of the failure reason above the
        // note about the attached diagnostics.
        val message = buildString {
            val quotedReason = reason
                ?.lines()?.lastOrNull { it.isNotBlank() }?.trim()?.take(200)
            if (!quotedReason.isNullOrBlank()) {
                append("Ошибка: ")
                append(quotedReason)
                append("\n\n")
            }
            append("Приложим диагностику: версии Android и Конора, настройки, журнал и проверку сети. Паролей и ключей в ней нет.")
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle("Сообщить о проблеме")
            .setMessage(message)
            .setView(inputContainer)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Отправить") { _, _ ->
                send(activity, input.text.toString(), reason)
            }
            .show()
    }

    private fun send(activity: AppCompatActivity, text: String, reason: String?) {
        // The progress dialog cannot be cancelled, so it stays up until the coroutine dismisses it
        // after the upload.
        val progress = MaterialAlertDialogBuilder(activity)
            .setTitle("Отправляем отчёт")
            .setMessage("Собираем диагностику — это до минуты…")
            .setCancelable(false)
            .show()
        // The application context outlives the activity; if the activity
        // is gone when the upload ends, the result is shown as a Toast.
        val appContext = activity.applicationContext
        scope.launch {
            // If the collector throws, a one-line log naming the exception is sent instead, so the
            // report still goes out.
            val diagnosticLog = try {
                KonorDiagnostics.build(appContext, reason)
            } catch (error: Exception) {
                "Konor report from the app: the collector failed — ${error.javaClass.simpleName}: ${error.message}"
            }
            val result = KonorApiClient.sendDiagnostics(appContext, diagnosticLog, text, reason)
            val error = result.exceptionOrNull()
            // A null failureText means success. A failure without a message falls back to a
            // generic text.
            val failureText = error?.let {
                it.message ?: "Не удалось отправить отчёт"
            }
            // Dismissing can throw once the activity's window is gone, so any error is swallowed.
            runCatching { progress.dismiss() }
            if (activity.isFinishing || activity.isDestroyed) {
                Toast.makeText(
                    appContext,
                    failureText ?: "Отчёт отправлен в поддержку",
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }
            // The activity may still be unable to show a dialog here, so a failure to show the
            // result is ignored rather than crashing.
            runCatching {
                if (failureText == null) {
                    showSent(activity)
                } else {
                    activity.toast(failureText)
                }
            }
        }
    }

    internal fun showSent(activity: AppCompatActivity) {
        val builder = MaterialAlertDialogBuilder(activity)
            .setTitle("Отчёт отправлен")
            .setMessage("Мы посмотрим и ответим в чате поддержки.")
            .setNegativeButton("Готово", null)
        // The chat button is left out when the report was sent from the support chat itself.
        if (activity !is SupportChatActivity) {
            builder.setPositiveButton("Открыть чат") { _, _ ->
                activity.startActivity(Intent(activity, SupportChatActivity::class.java))
            }
        }
        builder.show()
    }
}
