package com.belvetec.ang.ui.consumer

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import com.belvetec.ang.databinding.ActivityConsumerMainBinding
import com.belvetec.ang.extension.toast
import java.net.URI
import java.net.URLDecoder

// This file is one excerpt of the ConsumerMainActivity class. It holds the deep link handling,
// the Telegram bot opener, and the rendering of the world view with its labels and colors.
// Members used here but declared in other parts of the class:
//   val vpnState: VpnState
//   fun updateAuthState()
//   fun importSubscription(url: String, name: String? = null)
//   private fun endGuest(message: String)
//   private fun leashLabel(state: VpnState): String
//   private fun daysLeft(iso: String?): Int?
//   private fun formatDateHuman(iso: String): String
//   private class WorldUi(mode: KonorWorldView.Mode, title: String, sub: String, bubble: String?)
class ConsumerMainActivity : AppCompatActivity() {

    /**
     * Held in the companion, so every instance of the activity shares the last measurement.
     */
    companion object {
        // Последний замер задержки, мс. В памяти — переживает свёртывание, но не рестарт процесса.
        private var lastLatencyMs: Long? = null
    }

    private lateinit var binding: ActivityConsumerMainBinding
    private var serversUnreachable = false

    private fun handleDeepLink(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme != "konorvpn") return
        when (data.host) {
            "auth" -> updateAuthState()
            "sub" -> {
                val raw = data.getQueryParameter("url") ?: return
                val url = try {
                    // A malformed percent escape makes decoding throw, which is reported as a bad
                    // link instead of crashing.
                    URLDecoder.decode(raw, "UTF-8")
                } catch (e: Exception) {
                    toast("Неверная ссылка")
                    return
                }
                if (!isValidSubscriptionUrl(url)) {
                    toast("Неверная ссылка")
                    return
                }
                importSubscription(url)
            }
        }
    }

    // Подписку принимаем только по https и только с наших доменов или их поддоменов.
    private fun isValidSubscriptionUrl(url: String): Boolean {
        if (url.length > 4096) return false
        return try {
            val uri = URI(url)
            if (uri.scheme != "https") return false
            // A URI without a parsed host is rejected.
            val host = uri.host ?: return false
            host == "primary-host.example" ||
                    (host.endsWith(".primary-host.example") && !host.contains("primary-host.example.")) ||
                    host == "backup-host.example" ||
                    (host.endsWith(".backup-host.example") && !host.contains("backup-host.example."))
        } catch (e: Exception) {
            false
        }
    }

    // Сначала пробуем открыть бота в приложении Telegram, иначе — через t.me в браузере.
    private fun openTelegramBot(botUsername: String, start: String? = null) {
        val tgUri = if (start != null) "tg://resolve?domain=$botUsername&start=$start"
        else "tg://resolve?domain=$botUsername"
        val webUri = if (start != null) "https://t.me/$botUsername?start=$start"
        else "https://t.me/$botUsername"
        // With no app handling tg: links, startActivity throws and the t.me page is opened
        // instead.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(tgUri)))
        } catch (e: Exception) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUri)))
        }
    }

    /**
     * Рисует сцену с псом, заголовок и подпись, чип срока подписки и цвета под текущее состояние.
     */
    fun renderWorld() {
        // renderWorld may be called before binding is assigned, so it does nothing until then.
        if (!::binding.isInitialized) return
        val b = binding
        val authed = KonorApiClient.isLoggedIn(this)
        val expiresAt = KonorApiClient.getExpiresAt(this)
        // True when no expiry date is stored. When the no-subscription card is shown, a stored
        // date means the subscription ended and a missing one means it never existed.
        val subscriptionDead = expiresAt.isNullOrBlank()
        val completelyNoSub = b.cardNoSub.isVisible
        val state = vpnState

        // Гостевой таймер кончился → завершаем гостевой доступ.
        if (!authed && KonorGuest.hasState(this) && !KonorGuest.isActive(this)) {
            endGuest("Гостевой доступ закончился. Войдите, чтобы продолжить.")
            return
        }

        // Гостевая сессия: не залогинен, но гостевой таймер ещё идёт.
        val isGuestTrial = !authed && KonorGuest.isActive(this)
        val guestLeft = "осталось ${KonorGuest.minutesLeft(this)} мин"

        // Branch order matters. Guest states come before the logged-out check, and the
        // no-subscription branch skips CONNECTING and CONNECTED so an active connection still
        // shows its own state.
        val w: WorldUi = when {
            // Гость подключён.
            isGuestTrial && state == VpnState.CONNECTED -> WorldUi(KonorWorldView.Mode.RUN,
                "Гостевой доступ", "Только Telegram и браузер · $guestLeft", null)
            // Гость: запуск → «открываем Telegram» (рассвет).
            isGuestTrial && state == VpnState.CONNECTING -> WorldUi(KonorWorldView.Mode.DAWN,
                "Открываем Telegram", "Гостевой доступ на 30 минут", "Погнали!")
            // Гость: готов к запуску.
            isGuestTrial -> WorldUi(KonorWorldView.Mode.SIT,
                "Гостевой доступ готов", "Включите VPN, потом «Войти через Telegram» · $guestLeft", "Гулять?")
            !authed -> WorldUi(KonorWorldView.Mode.SIT,
                "Привет! Я Конор", "Войдите, чтобы включить VPN", "Погуляем?")
            completelyNoSub && state != VpnState.CONNECTED && state != VpnState.CONNECTING -> WorldUi(KonorWorldView.Mode.SLEEP,
                if (!subscriptionDead) "Подписка закончилась" else "Нет подписки",
                if (!subscriptionDead) "Продлите её, чтобы снова включить VPN" else "Оформите её, чтобы включить VPN", null)
            state == VpnState.CONNECTING -> WorldUi(KonorWorldView.Mode.DAWN,
                "Подключаемся", "Выбираем самый быстрый сервер…", "Погнали!")
            state == VpnState.CONNECTED && serversUnreachable -> WorldUi(KonorWorldView.Mode.SNIFF,
                "Переключаем сервер", "Сервер не отвечает — пробуем другие", "Нюх-нюх…")
            state == VpnState.CONNECTED -> {
                val ms = lastLatencyMs
                // With no measurement this is empty. A value of 42 gives " · 42 мс".
                val ping = ms?.let { " · $it мс" }.orEmpty()
                WorldUi(KonorWorldView.Mode.RUN, "VPN включён", "Защищено · ${b.tvTimer.text}$ping", null)
            }
            state == VpnState.DISCONNECTING -> WorldUi(KonorWorldView.Mode.SIT,
                "Отключаем VPN", "Секунду…", null)
            state == VpnState.ERROR -> WorldUi(KonorWorldView.Mode.SIT,
                "Не вышло подключиться", "Попробуйте ещё раз или выберите другой сервер", "Ещё разок?")
            else -> {
                val name = KonorApiClient.getProfileName(this).trim()
                val subtitle = if (name.isNotEmpty()) "$name, включаем VPN?" else "VPN выключен"
                WorldUi(KonorWorldView.Mode.SIT, subtitle,
                    "Потяните поводок, чтобы включить VPN", "Гулять?")
            }
        }

        b.worldView.apply {
            mode = w.mode
            bubble = w.bubble
            contentDescription = w.title
        }
        b.tvWorldTitle.text = w.title
        // Подпись у кнопки обновляем только при подключённом VPN.
        if (state == VpnState.CONNECTED) {
            b.tvConnectLabel.text = leashLabel(state)
        }
        b.tvWorldSub.text = w.sub

        // На светлом небе (RUN, SNIFF) — тёмный текст и иконки, иначе светлые.
        val onLight = w.mode == KonorWorldView.Mode.RUN || w.mode == KonorWorldView.Mode.SNIFF
        val ink = Color.parseColor(if (onLight) "#0B1B33" else "#FFFFFF")
        val inkSub = Color.parseColor(if (onLight) "#173456" else "#B9BEE0")
        val iconTint = Color.parseColor(if (onLight) "#0B1B33" else "#D9DCF2")
        b.tvBrand.setTextColor(ink)
        b.tvWorldTitle.setTextColor(ink)
        b.tvWorldSub.setTextColor(inkSub)
        b.btnSettings.imageTintList = android.content.res.ColorStateList.valueOf(iconTint)
        b.btnInstruction.imageTintList = android.content.res.ColorStateList.valueOf(iconTint)

        // Карточка «Купить / Продлить»: нет подписки или осталось не больше 5 дней.
        b.cardBuyOrRenew.isVisible = authed && (completelyNoSub || (daysLeft(expiresAt) ?: 99) <= 5)
        // Чип срока подписки.
        b.tvWorldChip.isVisible = authed && (completelyNoSub || !subscriptionDead)
        val expired = completelyNoSub && !subscriptionDead
        b.tvWorldChip.text = when {
            expired -> "подписка истекла"
            // A missing day count falls back to 0, so it never reads as unlimited. More than 3650
            // days left is shown as "бессрочно".
            !subscriptionDead && (daysLeft(expiresAt) ?: 0) > 3650 -> "бессрочно"
            // expiresAt is non-null here because subscriptionDead is false.
            !subscriptionDead -> "до ${formatDateHuman(expiresAt!!)}"
            else -> "нет подписки"
        }
        val (bg, fg) = when {
            // Since expired already implies completelyNoSub, this matches every case where the
            // no-subscription card is visible.
            expired || (completelyNoSub && subscriptionDead) -> "#3A1620" to "#FFB3BE"
            onLight -> "#FFFFFF" to "#0B1B33"
            else -> "#1B2350" to "#D9DCF2"
        }
        b.tvWorldChip.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor(bg))
        b.tvWorldChip.setTextColor(Color.parseColor(fg))
        // Status bar следует цвету неба сцены.
        window.statusBarColor = b.worldView.targetSkyColor
        // A light sky gets dark status bar icons, matching the text colors above.
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = onLight
    }
}
