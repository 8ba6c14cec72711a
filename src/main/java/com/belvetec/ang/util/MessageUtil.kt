package com.belvetec.ang.util

import android.content.Context
import android.content.Intent

/**
 * Сообщения между экраном и VPN-сервисом — broadcast-ы внутри своего пакета.
 * Экран → сервис: [ACTION_SERVICE], сервис → экран: [ACTION_ACTIVITY];
 * в extras код сообщения ([EXTRA_KEY], Int) и текст ([EXTRA_CONTENT], String).
 */
object MessageUtil {

    const val ACTION_SERVICE = "com.squickme.konorvpn.action.service"
    const val ACTION_ACTIVITY = "com.squickme.konorvpn.action.activity"
    const val EXTRA_KEY = "key"
    const val EXTRA_CONTENT = "content"

    // Экран → сервис
    const val MSG_REGISTER_CLIENT = 1       // «сообщи состояние»: ответ RUNNING или NOT_RUNNING
    const val MSG_STATE_STOP = 4
    const val MSG_STATE_RESTART = 5         // перезапустить ядро с текущими настройками

    // Сервис → экран
    const val MSG_STATE_RUNNING = 11
    const val MSG_STATE_NOT_RUNNING = 12
    const val MSG_STATE_START_SUCCESS = 31
    const val MSG_STATE_START_FAILURE = 32  // content — причина
    const val MSG_STATE_STOP_SUCCESS = 41

    fun sendMsg2Service(ctx: Context, what: Int, content: String) {
        sendMsg(ctx, ACTION_SERVICE, what, content)
    }

    fun sendMsg2UI(ctx: Context, what: Int, content: String) {
        sendMsg(ctx, ACTION_ACTIVITY, what, content)
    }

    private fun sendMsg(ctx: Context, action: String, what: Int, content: String) {
        ctx.sendBroadcast(
            Intent(action)
                .setPackage(ctx.packageName)
                .putExtra(EXTRA_KEY, what)
                .putExtra(EXTRA_CONTENT, content)
        )
    }
}
