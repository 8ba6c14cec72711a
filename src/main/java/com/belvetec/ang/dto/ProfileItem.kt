package com.belvetec.ang.dto

import com.belvetec.ang.enums.EConfigType

/**
 * Сервер. Хранится в MmkvManager как JSON под своим guid.
 *
 * Одиночный узел описывают поля share-ссылки (адрес, порт, uuid, транспорт, TLS/REALITY);
 * полный конфиг ядра из подписки лежит в [rawConfig] (configType CUSTOM);
 * policy-group (POLICYGROUP) берёт участников из подписки [policyGroupSubscriptionId],
 * отобранных по remark фильтром [policyGroupFilter].
 */
class ProfileItem(var configType: EConfigType) {
    var subscriptionId: String = ""
    var remarks: String = ""
    var description: String? = null

    // Узел
    var server: String? = null
    var serverPort: String? = null
    var password: String? = null        // uuid (vless)
    var flow: String? = null

    // Транспорт: tcp
    var network: String? = null

    // TLS / REALITY
    var security: String? = null        // none / tls / reality
    var sni: String? = null
    var fingerprint: String? = null
    var publicKey: String? = null
    var shortId: String? = null
    var spiderX: String? = null

    // Policy-group
    var policyGroupType: String? = null
    var policyGroupSubscriptionId: String? = null
    var policyGroupFilter: String? = null

    // Полный конфиг ядра (CUSTOM)
    var rawConfig: String? = null

    companion object {
        fun create(configType: EConfigType): ProfileItem = ProfileItem(configType)
    }
}
