package com.belvetec.ang.handler

import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.belvetec.ang.AngApplication
import com.belvetec.ang.util.JsonUtil
import com.belvetec.ang.util.Utils
import java.io.File

/**
 * Всё, что делает приложение поверх конфига из подписки:
 *
 *  - "Умный" режим: РФ/локальное идёт напрямую, остальное через прокси.
 *    Требует geosite.dat/geoip.dat в папке файлов.
 *  - Ротация: несколько конфигов -> balancer leastPing с observatory, с копией dialerProxy-цепочки
 *    для каждого участника; routing/DNS берутся из первого валидного конфига списка.
 *  - Настройки: loglevel, статистика (stats), fragment.
 *
 * Все настройки читаются через MmkvManager.
 */
object KonorCustomConfig {
    // Смарт-режим вкл/выкл (по умолчанию вкл).
    const val PREF_SMART_RU = "konor_smart_ru"

    // Интервал проб observatory для ротации.
    const val PROBE_INTERVAL = "15m"

    fun smartRuEnabled(): Boolean = MmkvManager.decodeSettingsBool(PREF_SMART_RU, true)

    /**
     * Доработки поверх конфига узла: loglevel, смарт-режим, статистика, fragment.
     */
    fun postProcess(root: JsonObject) {
        // Уровень логов — из настроек
        applyLogLevel(root, MmkvManager.decodeSettingsString("pref_core_loglevel"))
        if (smartRuEnabled()) {
            applySmartRu(root)
        }
        // Статистика трафика — только если включено
        if (MmkvManager.decodeSettingsBool("pref_speed_enabled")) {
            ensureStats(root)
        }
        // Fragment — дробит TLS-ClientHello на фрагменты
        if (MmkvManager.decodeSettingsBool("pref_fragment_enabled", false)) {
            val len = MmkvManager.decodeSettingsString("pref_fragment_length") ?: "50-100"
            val intv = MmkvManager.decodeSettingsString("pref_fragment_interval") ?: "10-20"
            applyFragment(root, len, intv)
        }
    }

    /**
     * Балансировка: берём прокси-outbound каждого конфига списка, а общие секции (DNS, routing
     * и служебные outbounds) — из первого валидного конфига.
     *
     * Ходьба идёт по [memberRaws] (полные конфиги узлов) и по [extraOutbounds]
     * (одиночные outbounds без своего конфига).
     * Если нет ни одного валидного конфига в [memberRaws] или ни одного участника, возвращает null.
     */
    fun buildGroupConfig(
        remarks: String,
        memberRaws: List<String>,
        extraOutbounds: List<JsonObject>,
        probeUrl: String,
    ): JsonObject? {
        val proxies = JsonArray()          // все outbounds с тегами proxy-N (балансируются)
        val chainOutbounds = JsonArray()   // их dialerProxy-предшественники (first-hop)
        // Shared counter across both loops: members get proxy-1, proxy-2, … in list order, then
        // extra outbounds continue the numbering.
        val idx = intArrayOf(0)
        var common: JsonObject? = null     // routing/dns первого пула

        fun addProxy(o: JsonObject, sourceOutbounds: JsonArray?) {
            idx[0]++
            val newTag = "proxy-${idx[0]}"
            // Deep copy so retagging and dialerProxy edits never touch the source config or the
            // caller's JsonObject.
            val clone = o.deepCopy()
            clone.addProperty("tag", newTag)

            // Если прокси ссылается на dialerProxy, копируем этот outbound под уникальным тегом.
            clone.getAsJsonObject("streamSettings")
                ?.getAsJsonObject("sockopt")
                ?.let { sockopt ->
                    val dpTag = sockopt.get("dialerProxy")
                        ?.takeIf { it.isJsonPrimitive }?.asString
                    if (!dpTag.isNullOrBlank() && sourceOutbounds != null) {
                        val depOut = sourceOutbounds.firstOrNull {
                            it.isJsonObject && str(it.asJsonObject, "tag") == dpTag
                        }
                        if (depOut != null) {
                            val chainClone = depOut.asJsonObject.deepCopy()
                            // The member index makes chain tags unique. With idx 2 and dialerProxy
                            // "frag" the tag is "chain-2-frag", so two members that both chain
                            // through "frag" each get their own copy.
                            val newDepTag = "$TAG_CHAIN_PREFIX${idx[0]}-${dpTag}"
                            chainClone.addProperty("tag", newDepTag)
                            sockopt.addProperty("dialerProxy", newDepTag)
                            chainOutbounds.add(chainClone)
                        } else {
                            // Dangling ref -> strip dialerProxy
                            sockopt.remove("dialerProxy")
                        }
                    }
                }

            proxies.add(clone)
        }

        // Ходьба по участникам подписки
        for (raw in memberRaws) {
            // Entries that fail to parse, have no outbounds or have no proxy outbound are skipped.
            // They neither supply common sections nor get a proxy-N tag.
            val cfg = JsonUtil.parseString(raw) ?: continue
            val obArr = cfg.getAsJsonArray("outbounds") ?: continue
            val proxy = findProxyOutbound(obArr) ?: continue
            // Only the first usable config supplies DNS, routing and service outbounds. Later
            // configs contribute just their proxy outbound.
            if (common == null) common = cfg.deepCopy()
            addProxy(proxy, obArr)
        }
        // Одиночные узлы: своего конфига нет — dialerProxy (цепочка) у них не резолвится
        for (proxy in extraOutbounds) addProxy(proxy, null)

        // Extra outbounds alone are not enough: without at least one usable member config there is
        // no base, so the result is null.
        val base = common ?: return null
        if (idx[0] == 0) return null

        // Собираем новый массив outbounds: все proxies, их дочерние цепочки, и служебные outbound-ы
        val obArr = base.getAsJsonArray("outbounds") ?: JsonArray()
        // The base config's own proxy outbound is dropped below, because its clone is already in
        // the list under a proxy-N tag.
        val proxyTag = findProxyOutbound(obArr)?.let { str(it, "tag") }
        val newObArr = JsonArray()
        // Order is balanced proxies, then their chain outbounds, then service outbounds from the
        // base.
        newObArr.addAll(proxies)
        newObArr.addAll(chainOutbounds)
        for (el in obArr) {
            if (!el.isJsonObject) continue
            val o = el.asJsonObject
            val proto = str(o, "protocol")
            // Only service protocols are kept. Other outbounds from the base are dropped, and the
            // dialerProxy targets needed by the proxies come in as chain copies instead.
            if (proto in NON_PROXY_PROTOCOLS && str(o, "tag") != proxyTag) newObArr.add(o)
        }
        base.add("outbounds", newObArr)

        // Маршруты: правила с outboundTag proxy заменяем на balancerTag proxy-round; добавляем
        // catch-all правило в конец routing.rules (если правил нет, создаём массив)
        val routing = base.getAsJsonObject("routing") ?: JsonObject().also { base.add("routing", it) }
        val rules = routing.getAsJsonArray("rules") ?: JsonArray().also { routing.add("rules", it) }
        for (el in rules) {
            if (!el.isJsonObject) continue
            val r = el.asJsonObject
            val tag = str(r, "outboundTag")
            // These tags no longer exist after retagging, so such rules are sent to the balancer
            // instead.
            if (tag == "proxy" || (proxyTag != null && tag == proxyTag)) {
                r.remove("outboundTag")
                r.addProperty("balancerTag", "proxy-round")
            }
        }
        // Appended last so every existing rule is matched first. Network "tcp,udp" makes it match
        // any traffic that is left.
        JsonObject().apply {
            addProperty("type", "field")
            addProperty("network", "tcp,udp")
            addProperty("balancerTag", "proxy-round")
        }.also { rules.add(it) }

        // Balancer (leastPing)
        val balancers = JsonArray()
        val bal = JsonObject().apply {
            addProperty("tag", "proxy-round")
            // The prefix selector matches every proxy-N tag but not the chain-… copies, so first
            // hops are never balanced on their own.
            add("selector", JsonArray().also { it.add("proxy-") })
            add("strategy", JsonObject().apply { addProperty("type", "leastPing") })
            // proxy-1 always exists here, because the function returned earlier when no proxy was
            // added.
            addProperty("fallbackTag", "proxy-1")
        }
        balancers.add(bal)
        // Replaces any balancers the base config had.
        routing.add("balancers", balancers)

        // Наблюдатель (пингов)
        val observatory = JsonObject().apply {
            add("subjectSelector", JsonArray().also { it.add("proxy-") })
            addProperty("probeUrl", probeUrl)
            addProperty("probeInterval", PROBE_INTERVAL)
            addProperty("enableConcurrency", true)
        }
        // Overwrites any observatory from the base config. It probes the same proxy-N set the
        // balancer picks from.
        base.add("observatory", observatory)

        base.addProperty("remarks", remarks)
        return base
    }

    // Outbound-ы служебных типов — не считаем прокси.
    private val NON_PROXY_PROTOCOLS = setOf("freedom", "blackhole", "dns", "loopback")

    // Ищем реально-проксирующий outbound внутри массива (не freedom/blackhole).
    private fun findProxyOutbound(arr: JsonArray): JsonObject? {
        val outbounds = arr.filter { it.isJsonObject }.map { it.asJsonObject }
        // proxy первым — на случай, если в конфиге он уже задан
        outbounds.firstOrNull { str(it, "tag") == "proxy" }?.let { return it }
        // Returns null when the array holds only service outbounds or no objects.
        return outbounds.firstOrNull { str(it, "protocol") !in NON_PROXY_PROTOCOLS }
    }

    /**
     * Включает обход российских ресурсов на уровне ядра (routing-правила).
     *
     * Трафик на частные и российские домены/IP (geosite/geoip) идёт напрямую через
     * freedom-outbound "direct". Правила ставятся ПЕРЕД существующими, поэтому имеют
     * приоритет над ними. Без geo-файлов режим не применяется.
     */
    private fun applySmartRu(root: JsonObject) {
        if (!geoFilesReady()) {
            Log.w("com.example.konorvpn", "Konor: smart mode skipped, geo databases are missing")
            return
        }
        val outbounds = root.getAsJsonArray("outbounds") ?: return
        // An existing outbound tagged "direct" is reused as is, whatever its protocol.
        if (outbounds.none { it.isJsonObject && str(it.asJsonObject, "tag") == TAG_DIRECT }) {
            JsonObject().apply {
                addProperty("protocol", "freedom")
                addProperty("tag", TAG_DIRECT)
            }.also { outbounds.add(it) }
        }
        val routing = root.getAsJsonObject("routing") ?: JsonObject().also { root.add("routing", it) }
        val rules = routing.getAsJsonArray("rules") ?: JsonArray()

        val newRules = JsonArray()
        JsonObject().apply {
            addProperty("type", "field")
            add("domain", JsonArray().also { arr ->
                arr.add("geosite:private")
                arr.add("geosite:category-ru")
            })
            addProperty("outboundTag", TAG_DIRECT)
        }.also { newRules.add(it) }
        JsonObject().apply {
            addProperty("type", "field")
            add("ip", JsonArray().also { arr ->
                arr.add("geoip:private")
                arr.add("geoip:ru")
            })
            addProperty("outboundTag", TAG_DIRECT)
        }.also { newRules.add(it) }
        // Existing rules go after the two new ones, so private and RU destinations always go
        // direct before any proxy rule can match.
        rules.forEach { newRules.add(it) }
        routing.add("rules", newRules)
    }

    /**
     * Ядро ждёт geosite.dat/geoip.dat в папке файлов приложения ([Utils.userAssetPath]).
     * Если их там нет, копируем из assets и проверяем ещё раз.
     */
    private fun geoFilesReady(): Boolean {
        val ctx = AngApplication.application
        val dir = Utils.userAssetPath(ctx)
        fun present() = listOf("geosite.dat", "geoip.dat")
            .all { File(dir, it).length() > 0L }
        // One copy attempt from assets, then a recheck. If the copy fails, smart mode is skipped
        // for this run.
        if (!present()) SettingsManager.initAssets(ctx, ctx.assets)
        return present()
    }

    /** loglevel ядра из настроек ("warning" по умолчанию). */
    fun applyLogLevel(root: JsonObject, level: String?) {
        root.add("log", JsonObject().apply {
            // A null or blank setting falls back to "warning". Any existing log section is
            // replaced as a whole.
            addProperty("loglevel", level?.takeIf { it.isNotBlank() } ?: "warning")
        })
    }

    /** Включает stats и счётчики трафика outbound-ов в policy.system. */
    private fun ensureStats(root: JsonObject) {
        // An existing stats object is kept untouched.
        if (!root.has("stats")) root.add("stats", JsonObject())
        val policy = root.getAsJsonObject("policy") ?: JsonObject().also { root.add("policy", it) }
        val system = policy.getAsJsonObject("system") ?: JsonObject().also { policy.add("system", it) }
        system.addProperty("statsOutboundUplink", true)
        system.addProperty("statsOutboundDownlink", true)
    }

    // Теги фрагмента по security
    private const val TAG_FRAGMENT_TLS = "fragment-tls"      // freedom + settings.fragment (tlshello)
    private const val TAG_FRAGMENT_REALITY = "fragment-reality"

    /**
     * Fragment: прокси-outbound-ам с TLS/REALITY назначается dialerProxy на freedom-outbound
     * с settings.fragment (если dialerProxy ещё не задан). Недостающие freedom-outbound-ы
     * добавляются в конец массива.
     */
    fun applyFragment(root: JsonObject, length: String, interval: String) {
        val outbounds = root.getAsJsonArray("outbounds") ?: return
        val existingTags = outbounds.filter { it.isJsonObject }
            .mapNotNull { str(it.asJsonObject, "tag") }.toSet()
        // At most two entries. Insertion order fixes the order in which the freedom outbounds are
        // appended.
        val added = LinkedHashMap<String, String>() // tag -> packets

        for (el in outbounds) {
            if (!el.isJsonObject) continue
            val o = el.asJsonObject
            // Service outbounds are skipped, so the fragment freedom outbounds are never
            // fragmented themselves.
            if (str(o, "protocol") in NON_PROXY_PROTOCOLS) continue
            val ss = o.getAsJsonObject("streamSettings") ?: continue
            // A missing network counts as tcp.
            val network = str(ss, "network") ?: "tcp"
            // Транспорты, где TCP-фрагментация неприменима (UDP/QUIC) — их не трогаем
            if (network in setOf("hysteria", "kcp", "mkcp", "quic")) continue
            val security = str(ss, "security")
            // Any other security value, including none or missing, leaves the outbound unchanged.
            val (tag, packets) = when (security) {
                "reality" -> TAG_FRAGMENT_REALITY to "1-3"
                "tls" -> TAG_FRAGMENT_TLS to "tlshello"
                else -> continue
            }
            val sockopt = ss.getAsJsonObject("sockopt") ?: JsonObject().also { ss.add("sockopt", it) }
            // An outbound that already has a dialerProxy, such as a chain-… hop, keeps it and does
            // not cause a fragment outbound to be added.
            if (!sockopt.has("dialerProxy")) {
                sockopt.addProperty("dialerProxy", tag)
                added[tag] = packets
            }
        }
        // Outbounds are appended after the loop, not while iterating over the same array.
        for ((tag, packets) in added) {
            // An outbound that already carries this tag is reused, and the length and interval
            // passed in are not applied to it.
            if (tag in existingTags) continue
            outbounds.add(JsonObject().apply {
                addProperty("tag", tag)
                addProperty("protocol", "freedom")
                add("settings", JsonObject().also {
                    it.add("fragment", JsonObject().apply {
                        addProperty("packets", packets)
                        addProperty("length", length)
                        addProperty("interval", interval)
                    })
                })
                add("streamSettings", JsonObject().also {
                    it.add("sockopt", JsonObject().apply { addProperty("tcpNoDelay", true) })
                })
            })
        }
    }

    /**
     * Закрывает локальные SOCKS/HTTP/mixed инбаунды учётными данными и привязывает
     * их к 127.0.0.1, если они слушают все интерфейсы.
     */
    fun secureLocalInbounds(content: String): String =
        secureLocalInbounds(content, SettingsManager.getLocalProxyAuth())

    /**
     * Версия с явными credentials. Returns the original string if there is no auth,
     * the content can't be parsed or nothing was changed.
     */
    fun secureLocalInbounds(content: String, auth: Pair<String, String>?): String {
        // Without credentials the input is returned as is, without being re-serialized.
        if (auth == null) return content
        val root = JsonUtil.parseString(content) ?: return content
        val inbounds = root.getAsJsonArray("inbounds") ?: return content
        var modified = false
        for (el in inbounds) {
            if (!el.isJsonObject) continue
            val o = el.asJsonObject
            val proto = str(o, "protocol")
            if (proto == "socks" || proto == "http" || proto == "mixed") {
                val settings = o.getAsJsonObject("settings") ?: JsonObject().also { o.add("settings", it) }
                // Only socks and mixed get auth=password. http inbounds get just the accounts
                // list.
                if (proto != "http") settings.addProperty("auth", "password")
                // Replaces any existing accounts with this single account.
                settings.add("accounts", JsonArray().also { arr ->
                    arr.add(JsonObject().apply {
                        addProperty("user", auth.first)
                        addProperty("pass", auth.second)
                    })
                })
                val listen = str(o, "listen")
                // Only an empty or wildcard listen address is narrowed. A specific address is left
                // as configured.
                if (listen.isNullOrBlank() || listen == "0.0.0.0" || listen == "::") {
                    o.addProperty("listen", "127.0.0.1")
                }
                modified = true
            }
        }
        // Unchanged input keeps its original formatting. If pretty-printing yields null, the
        // unmodified original is returned.
        return if (modified) JsonUtil.toJsonPretty(root) ?: content else content
    }

    /**
     * Objects, arrays and JSON null give null. Numbers and booleans come back as their string
     * form.
     */
    private fun str(o: JsonObject, key: String): String? =
        o.get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private const val TAG_DIRECT = "direct"
    private const val TAG_CHAIN_PREFIX = "chain-"
}
