package com.belvetec.ang.handler

import android.net.Uri
import android.util.Base64
import android.util.Log
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.ui.consumer.KonorApiClient
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Request

/** Импорт серверов из подписок. */
object AngConfigManager {

    /** Скачивает подписку [sub], заменяет её серверы и возвращает, сколько их сохранено. */
    fun updateConfigViaSub(sub: SubscriptionCache): Int {
        val body = try {
            val request = Request.Builder().url(sub.subscription.url).get().build()
            KonorApiClient.client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return 0
                resp.body.string()
            }
        } catch (e: Exception) {
            // Нет сети или неверный адрес — старые серверы остаются.
            Log.w("KonorSub", "subscription download failed: ${e.message}")
            return 0
        }
        val profiles = parseSubscription(body)
        if (profiles.isEmpty()) return 0
        // Под замком MmkvManager: два одновременных обновления одной подписки не смешивают свои серверы.
        // Выбранный сервер подписки переходит на новый с тем же именем до удаления старых, так что выбор
        // не указывает на удалённый сервер; если его больше нет, выбор снимается вместе с ним.
        synchronized(MmkvManager) {
            val old = MmkvManager.decodeServerList(sub.guid)
            var picked = MmkvManager.getSelectServer()?.takeIf { it in old }?.let { MmkvManager.decodeServerConfig(it)?.remarks }
            profiles.forEach {
                it.subscriptionId = sub.guid
                val guid = MmkvManager.encodeServerConfig("", it)
                if (it.remarks == picked) {
                    MmkvManager.setSelectServer(guid)
                    picked = null   // при одинаковых именах — первый
                }
            }
            old.forEach { MmkvManager.removeServer(it) }
        }
        return profiles.size
    }

    /** Тело подписки: полные конфиги ядра (JSON-массив или объект) либо share-ссылки, как есть или в base64. */
    private fun parseSubscription(body: String): List<ProfileItem> {
        val text = body.trim()
        if (text.startsWith("[") || text.startsWith("{")) {
            val json = try { JsonParser.parseString(text) } catch (e: Exception) { null }
            if (json != null) {
                val configs = if (json.isJsonArray) json.asJsonArray.toList() else listOf(json)
                return configs.filter { it.isJsonObject }
                    .mapIndexed { i, c -> parseConfig(c.asJsonObject, i) }
            }
        }
        val links = if (text.contains("://")) text else decodeBase64(text) ?: return emptyList()
        return links.lines().mapNotNull { parseLink(it.trim()) }
    }

    /** base64 или base64url, с переносами строк или без. */
    private fun decodeBase64(text: String): String? = try {
        val plain = text.replace(Regex("\\s"), "").replace('-', '+').replace('_', '/')
        String(Base64.decode(plain, Base64.DEFAULT), Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        null
    }

    /** Полный конфиг ядра: remarks — из его поля "remarks"; адрес — из прокси-outbound (для isPlaceholder). */
    private fun parseConfig(config: JsonObject, index: Int): ProfileItem {
        val profile = ProfileItem.create(EConfigType.CUSTOM)
        profile.rawConfig = config.toString()
        profile.remarks = str(config.get("remarks")) ?: "Сервер ${index + 1}"
        val outbounds = config.getAsJsonArray("outbounds")?.filter { it.isJsonObject }?.map { it.asJsonObject }.orEmpty()
        val proxy = outbounds.firstOrNull { str(it.get("tag")) == "proxy" }
            ?: outbounds.firstOrNull { str(it.get("protocol")) !in setOf("freedom", "blackhole", "dns", "loopback") }
        val settings = proxy?.getAsJsonObject("settings")
        val node = (settings?.getAsJsonArray("vnext") ?: settings?.getAsJsonArray("servers"))
            ?.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
        profile.server = str(node?.get("address"))
        profile.serverPort = str(node?.get("port"))
        return profile
    }

    private fun str(e: JsonElement?): String? = e?.takeIf { it.isJsonPrimitive }?.asString

    /** Share-ссылка vless://; прочие схемы пропускаются. */
    private fun parseLink(link: String): ProfileItem? {
        if (!link.startsWith("vless://", ignoreCase = true)) return null
        val main = link.substringBefore('#')
        val rest = main.substringAfter("://")
        val authority = rest.substringBefore('?').substringBefore('/')
        val hostPort = authority.substringAfterLast('@')
        val port = hostPort.substringAfterLast(':', "").toIntOrNull() ?: return null
        val host = hostPort.substringBeforeLast(':')
        val id = Uri.decode(authority.substringBeforeLast('@', ""))
        if (host.isBlank() || id.isBlank()) return null
        val q = rest.substringAfter('?', "").split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to Uri.decode(it.substringAfter('=', "")) }

        val profile = ProfileItem.create(EConfigType.VLESS)
        profile.server = host
        profile.serverPort = port.toString()
        profile.password = id
        profile.flow = q["flow"]
        profile.network = q["type"] ?: "tcp"
        profile.security = q["security"] ?: "none"
        profile.sni = q["sni"]
        profile.fingerprint = q["fp"]
        profile.publicKey = q["pbk"]
        profile.shortId = q["sid"]
        profile.spiderX = q["spx"]
        profile.remarks = Uri.decode(link.substringAfter('#', "")).trim().ifBlank { "$host:$port" }
        return profile
    }
}
