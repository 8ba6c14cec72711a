package com.belvetec.ang.handler

import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.ui.consumer.KonorAutoSelect
import com.belvetec.ang.util.JsonUtil
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Конфиг ядра для сервера:
 *
 *  - CUSTOM — полный конфиг из подписки как есть;
 *  - узел из share-ссылки — outbound `proxy` в базовом конфиге (локальный SOCKS-инбаунд,
 *    DNS из pref_remote_dns, маршруты);
 *  - POLICYGROUP — [KonorCustomConfig.buildGroupConfig] по участникам его подписки, прошедшим
 *    фильтр (без стабов).
 *
 * Затем [KonorCustomConfig.postProcess] и [KonorCustomConfig.secureLocalInbounds].
 */
object CoreConfig {

    private const val SOCKS_PORT = 10808
    private const val DEFAULT_DNS = "https://dns.google/dns-query"
    private const val PROBE_URL = "https://www.gstatic.com/generate_204"

    /**
     * Текст конфига для сервера [guid]; null — собирать не из чего. Можно ли его запустить,
     * решает ядро (например, CUSTOM не-JSON уходит ему как есть).
     */
    fun build(guid: String): String? {
        val profile = MmkvManager.decodeServerConfig(guid) ?: return null
        val root = when (profile.configType) {
            EConfigType.CUSTOM -> JsonUtil.parseString(profile.rawConfig) ?: return profile.rawConfig
            EConfigType.POLICYGROUP -> groupConfig(profile)
            else -> proxyOutbound(profile)?.let { baseConfig(it) }
        } ?: return null
        KonorCustomConfig.postProcess(root)
        return KonorCustomConfig.secureLocalInbounds(JsonUtil.toJsonPretty(root) ?: return null)
    }

    /** DNS-серверы из настроек (через запятую), по умолчанию DoH Google. */
    fun remoteDns(): List<String> =
        MmkvManager.decodeSettingsString("pref_remote_dns").orEmpty()
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }
            .ifEmpty { listOf(DEFAULT_DNS) }

    /** Участники группы: серверы её подписки, прошедшие фильтр (без стабов). */
    fun groupMembers(group: ProfileItem): List<ProfileItem> {
        val filter = group.policyGroupFilter?.takeIf { it.isNotBlank() }?.let { Regex(it) }
        return MmkvManager.decodeServerList(group.policyGroupSubscriptionId.orEmpty())
            .mapNotNull { MmkvManager.decodeServerConfig(it) }
            .filter { !KonorAutoSelect.isPlaceholder(it) && (filter == null || filter.containsMatchIn(it.remarks)) }
    }

    private fun groupConfig(group: ProfileItem): JsonObject? {
        val members = groupMembers(group)
        val raws = members.filter { it.configType == EConfigType.CUSTOM }.mapNotNull { it.rawConfig }
        val links = members.filter { it.configType != EConfigType.CUSTOM }.mapNotNull { proxyOutbound(it) }
        // Без полного конфига в подписке основой служит базовый конфиг с первым узлом-ссылкой.
        val memberRaws = raws.ifEmpty { links.take(1).map { baseConfig(it).toString() } }
        val extra = if (raws.isEmpty()) links.drop(1) else links
        return KonorCustomConfig.buildGroupConfig(group.remarks, memberRaws, extra, PROBE_URL)
    }

    /** Базовый конфиг: SOCKS-инбаунд на 127.0.0.1, [proxy] и direct, DNS, маршрут в proxy. */
    private fun baseConfig(proxy: JsonObject) = JsonObject().apply {
        add("inbounds", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("tag", "socks")
                addProperty("port", SOCKS_PORT)
                addProperty("listen", "127.0.0.1")
                addProperty("protocol", "socks")
                add("settings", JsonObject().apply { addProperty("udp", true) })
                add("sniffing", JsonObject().apply {
                    addProperty("enabled", true)
                    add("destOverride", array(listOf("http", "tls")))
                })
            })
        })
        add("outbounds", JsonArray().apply {
            add(proxy)
            add(JsonObject().apply {
                addProperty("tag", "direct")
                addProperty("protocol", "freedom")
            })
        })
        add("dns", JsonObject().apply { add("servers", array(remoteDns())) })
        add("routing", JsonObject().apply {
            addProperty("domainStrategy", "IPIfNonMatch")
            add("rules", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("type", "field")
                    add("inboundTag", array(listOf("socks")))
                    addProperty("outboundTag", "proxy")
                })
            })
        })
    }

    /** Outbound `proxy` узла из share-ссылки (vless: tcp, tls/reality); null — не собрать. */
    private fun proxyOutbound(p: ProfileItem): JsonObject? {
        if (p.configType != EConfigType.VLESS) return null
        val server = p.server?.takeIf { it.isNotBlank() } ?: return null
        val port = p.serverPort?.toIntOrNull() ?: return null
        val stream = JsonObject().apply {
            addProperty("network", p.network?.takeIf { it.isNotBlank() } ?: "tcp")
            put("security", p.security)
        }
        when (p.security) {
            "tls" -> stream.add("tlsSettings", JsonObject().apply {
                put("serverName", p.sni)
                put("fingerprint", p.fingerprint)
            })
            "reality" -> stream.add("realitySettings", JsonObject().apply {
                put("serverName", p.sni)
                put("fingerprint", p.fingerprint)
                put("publicKey", p.publicKey)
                put("shortId", p.shortId)
                put("spiderX", p.spiderX)
            })
        }
        val user = JsonObject().apply {
            addProperty("id", p.password.orEmpty())
            addProperty("encryption", "none")
            put("flow", p.flow)
        }
        return JsonObject().apply {
            addProperty("tag", "proxy")
            addProperty("protocol", "vless")
            add("settings", JsonObject().apply {
                add("vnext", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("address", server)
                        addProperty("port", port)
                        add("users", JsonArray().apply { add(user) })
                    })
                })
            })
            add("streamSettings", stream)
        }
    }

    private fun JsonObject.put(key: String, value: String?) {
        if (!value.isNullOrBlank()) addProperty(key, value)
    }

    private fun array(values: List<String>) = JsonArray().apply { values.forEach { add(it) } }
}
