package com.belvetec.ang.ui.consumer

/**
 * Факты, из которых [KonorWidgetState] выводит состояние виджета.
 *
 * @param expiresAt дата окончания подписки `YYYY-MM-DD` (бывает с хвостом времени) или null.
 */
data class WidgetFacts(
    val running: Boolean,
    val connecting: Boolean,
    val loggedIn: Boolean,
    val subscription: WidgetSubscription,
    val expiresAt: String?,
)

/** Состояние виджета. */
enum class WidgetMode { ON, CONNECTING, NEED_LOGIN, NO_SUB, OFF }

/**
 * Что сервер сказал о подписке: действует, закончилась, не было никогда, неизвестно
 * (для ACTIVE и UNKNOWN решает дата окончания).
 */
enum class WidgetSubscription { ACTIVE, ENDED, NEVER, UNKNOWN }

/** Макет виджета по размеру ячейки ([KonorWidgetState.layoutFor]). */
enum class WidgetLayout { WIDE, SQUARE, ROW_NARROW, ROW }
