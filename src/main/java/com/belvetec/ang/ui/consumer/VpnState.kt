package com.belvetec.ang.ui.consumer

/**
 * Состояние VPN на главном экране: [labelRu] — подпись кнопки подключения,
 * [statusRu] — строка статуса под ней.
 */
enum class VpnState(val labelRu: String, val statusRu: String) {
    CONNECTED("Отключить", "VPN включён"),
    CONNECTING("Подключаемся…", "Подключаемся…"),
    DISCONNECTING("Отключаемся…", "Отключаемся…"),
    DISCONNECTED("Подключить", "VPN выключен"),
    ERROR("Ещё раз", "Не вышло подключиться"),
}
