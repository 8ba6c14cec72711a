package com.belvetec.ang.enums

/**
 * Тип сервера (ProfileItem.configType).
 *
 *   • VLESS — одиночный узел из share-ссылки подписки.
 *   • CUSTOM — полный конфиг ядра из подписки (ProfileItem.rawConfig).
 *   • POLICYGROUP — группа узлов подписки (автовыбор, см. KonorAutoSelect).
 */
enum class EConfigType {
    VLESS,
    CUSTOM,
    POLICYGROUP,
}
