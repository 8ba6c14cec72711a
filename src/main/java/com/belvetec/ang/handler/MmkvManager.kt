package com.belvetec.ang.handler

import android.content.Context
import android.content.SharedPreferences
import com.belvetec.ang.AngApplication
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.SubscriptionCache
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.util.JsonUtil
import java.util.UUID

/**
 * Хранилище настроек, серверов и подписок приложения.
 *
 * Лежит в SharedPreferences (нативная библиотека MMKV на JVM не грузится), объекты — JSON через Gson:
 *   • settings — настройки по ключам;
 *   • servers — ProfileItem под своим guid, общий упорядоченный список guid, список guid каждой
 *     подписки и выбранный сервер;
 *   • subscriptions — SubscriptionItem под своим guid и упорядоченный список guid.
 *
 * Чтение видит запись сразу. Изменения, которые затрагивают списки, идут под замком объекта,
 * поэтому вызовы из IO-корутин не теряют записей друг друга.
 */
object MmkvManager {

    private const val PREFS_SETTINGS = "konor_settings"
    private const val PREFS_SERVERS = "konor_servers"
    private const val PREFS_SUBSCRIPTIONS = "konor_subscriptions"

    private const val KEY_SELECTED_SERVER = "selected_server"
    private const val KEY_SERVER_LIST = "list_all"
    private const val KEY_SUB_SERVER_LIST = "list_sub_"     // + subscriptionId
    private const val KEY_SERVER_CONFIG = "config_"         // + guid
    private const val KEY_SUBSCRIPTION_LIST = "list"
    private const val KEY_SUBSCRIPTION = "sub_"             // + guid

    private fun prefs(name: String): SharedPreferences =
        AngApplication.application.getSharedPreferences(name, Context.MODE_PRIVATE)

    private val settings get() = prefs(PREFS_SETTINGS)
    private val servers get() = prefs(PREFS_SERVERS)
    private val subscriptions get() = prefs(PREFS_SUBSCRIPTIONS)

    private fun decodeList(p: SharedPreferences, key: String): List<String> =
        JsonUtil.fromJson(p.getString(key, null), Array<String>::class.java)?.toList().orEmpty()

    // ── Серверы ──────────────────────────────────────────────────

    fun decodeServerConfig(guid: String): ProfileItem? {
        if (guid.isBlank()) return null
        return JsonUtil.fromJson(servers.getString(KEY_SERVER_CONFIG + guid, null), ProfileItem::class.java)
    }

    /**
     * Сохраняет сервер под [guid]; пустой [guid] — новый сервер с новым guid.
     * Новый guid встаёт в конец общего списка и списка своей подписки. Возвращает guid.
     */
    @Synchronized
    fun encodeServerConfig(guid: String, config: ProfileItem): String {
        val key = guid.ifBlank { UUID.randomUUID().toString().replace("-", "") }
        val previousSubId = decodeServerConfig(key)?.subscriptionId
        val all = decodeAllServerList()
        val edit = servers.edit().putString(KEY_SERVER_CONFIG + key, JsonUtil.toJson(config))
        if (key !in all) edit.putString(KEY_SERVER_LIST, JsonUtil.toJson(all + key))
        // Сервер, перешедший в другую подписку, уходит из списка прежней.
        if (previousSubId != null && previousSubId != config.subscriptionId) {
            edit.putString(KEY_SUB_SERVER_LIST + previousSubId, JsonUtil.toJson(decodeServerList(previousSubId) - key))
        }
        val subList = decodeServerList(config.subscriptionId)
        if (key !in subList) edit.putString(KEY_SUB_SERVER_LIST + config.subscriptionId, JsonUtil.toJson(subList + key))
        edit.apply()
        return key
    }

    /** guid всех серверов по порядку. */
    fun decodeAllServerList(): List<String> = decodeList(servers, KEY_SERVER_LIST)

    /** guid серверов подписки [subscriptionId] по порядку. */
    fun decodeServerList(subscriptionId: String): List<String> =
        decodeList(servers, KEY_SUB_SERVER_LIST + subscriptionId)

    /** Удаляет сервер; если он был выбран, выбор снимается. */
    @Synchronized
    fun removeServer(guid: String) {
        val subId = decodeServerConfig(guid)?.subscriptionId
        val edit = servers.edit()
            .remove(KEY_SERVER_CONFIG + guid)
            .putString(KEY_SERVER_LIST, JsonUtil.toJson(decodeAllServerList() - guid))
        if (subId != null) edit.putString(KEY_SUB_SERVER_LIST + subId, JsonUtil.toJson(decodeServerList(subId) - guid))
        if (getSelectServer() == guid) edit.remove(KEY_SELECTED_SERVER)
        edit.apply()
    }

    /** Удаляет все серверы подписки [subid]; если среди них был выбранный, выбор снимается. */
    @Synchronized
    fun removeServerViaSubid(subid: String) {
        val guids = decodeServerList(subid).toSet()
        val edit = servers.edit()
            .remove(KEY_SUB_SERVER_LIST + subid)
            .putString(KEY_SERVER_LIST, JsonUtil.toJson(decodeAllServerList().filterNot { it in guids }))
        guids.forEach { edit.remove(KEY_SERVER_CONFIG + it) }
        if (getSelectServer().let { it != null && it in guids }) edit.remove(KEY_SELECTED_SERVER)
        edit.apply()
    }

    fun getSelectServer(): String? = servers.getString(KEY_SELECTED_SERVER, null)

    fun setSelectServer(guid: String) {
        servers.edit().putString(KEY_SELECTED_SERVER, guid).apply()
    }

    // ── Подписки ─────────────────────────────────────────────────

    /** Все подписки по порядку добавления. */
    fun decodeSubscriptions(): List<SubscriptionCache> =
        decodeList(subscriptions, KEY_SUBSCRIPTION_LIST).mapNotNull { guid ->
            decodeSubscription(guid)?.let { SubscriptionCache(guid, it) }
        }

    fun decodeSubscription(subscriptionId: String): SubscriptionItem? =
        JsonUtil.fromJson(subscriptions.getString(KEY_SUBSCRIPTION + subscriptionId, null), SubscriptionItem::class.java)

    /** Сохраняет подписку; новый [guid] встаёт в конец списка. */
    @Synchronized
    fun encodeSubscription(guid: String, subItem: SubscriptionItem) {
        val list = decodeList(subscriptions, KEY_SUBSCRIPTION_LIST)
        val edit = subscriptions.edit().putString(KEY_SUBSCRIPTION + guid, JsonUtil.toJson(subItem))
        if (guid !in list) edit.putString(KEY_SUBSCRIPTION_LIST, JsonUtil.toJson(list + guid))
        edit.apply()
    }

    /** Удаляет подписку вместе с её серверами. */
    @Synchronized
    fun removeSubscription(guid: String) {
        subscriptions.edit()
            .remove(KEY_SUBSCRIPTION + guid)
            .putString(KEY_SUBSCRIPTION_LIST, JsonUtil.toJson(decodeList(subscriptions, KEY_SUBSCRIPTION_LIST) - guid))
            .apply()
        removeServerViaSubid(guid)
    }

    // ── Настройки ────────────────────────────────────────────────

    fun encodeSettings(key: String, value: Boolean): Boolean {
        settings.edit().putBoolean(key, value).apply()
        return true
    }

    /** null удаляет настройку. */
    fun encodeSettings(key: String, value: String?): Boolean {
        settings.edit().putString(key, value).apply()
        return true
    }

    fun encodeSettings(key: String, value: Long): Boolean {
        settings.edit().putLong(key, value).apply()
        return true
    }

    fun encodeSettings(key: String, value: MutableSet<String>): Boolean {
        // Копия: SharedPreferences хранит переданный набор, а вызывающий может менять свой.
        settings.edit().putStringSet(key, HashSet(value)).apply()
        return true
    }

    fun decodeSettingsBool(key: String, defaultValue: Boolean = false): Boolean =
        settings.getBoolean(key, defaultValue)

    fun decodeSettingsString(key: String): String? = settings.getString(key, null)

    fun decodeSettingsStringSet(key: String): Set<String>? = settings.getStringSet(key, null)?.toSet()

    fun decodeSettingsLong(key: String, defaultValue: Long): Long = settings.getLong(key, defaultValue)
}
