package com.belvetec.ang.ui.consumer

/**
 * Чистая (без Android) классификация состояния VPN для виджета — тестируется на JVM.
 */
object KonorWidgetState {

    /**
     * Order matters: running and connecting win over login and subscription checks, so a live
     * tunnel still shows ON even when the session or subscription has lapsed.
     */
    fun mode(facts: WidgetFacts, today: String): WidgetMode = when {
        facts.running -> WidgetMode.ON
        facts.connecting -> WidgetMode.CONNECTING
        !facts.loggedIn -> WidgetMode.NEED_LOGIN
        subscriptionEnded(facts, today) -> WidgetMode.NO_SUB
        else -> WidgetMode.OFF
    }

    /**
     * «Подписка не действует»: сервер отметил подписку как ENDED / NEVER, либо известная дата
     * окончания уже в прошлом.
     */
    private fun subscriptionEnded(facts: WidgetFacts, today: String): Boolean =
        when (facts.subscription) {
            // Server status takes priority; a future or missing expiry date does not override
            // ENDED or NEVER.
            WidgetSubscription.ENDED, WidgetSubscription.NEVER -> true
            else -> isPast(facts.expiresAt, today)
        }

    /**
     * True, когда [expiresAt] (дата `YYYY-MM-DD`, бывает с хвостом времени "…T23:59:59Z") строго
     * раньше [today] (`YYYY-MM-DD`). Дата, равная [today], ещё не истекла. null / иной формат → false.
     */
    fun isPast(expiresAt: String?, today: String): Boolean {
        // Anything that is not exactly ten date characters after cutting at 'T' returns false, so
        // an unreadable date never marks the subscription as ended.
        val day = expiresAt?.trim()
            ?.substringBefore('T')
            ?.takeIf { it.matches(DAY) }
            ?: return false
        // Plain string comparison works because both sides are zero-padded YYYY-MM-DD, so lexical
        // order equals date order, e.g. "2024-03-09" < "2024-03-10".
        return day < today
    }

    /**
     * Макет по размеру ячейки. Ключ — высота: ниже [TALL_MIN_HEIGHT_DP] — строка (узкая, если
     * уже [ROW_CHIP_MIN_WIDTH_DP]); иначе квадрат, а от [WIDE_MIN_WIDTH_DP] ширины — широкий вид.
     */
    fun layoutFor(widthDp: Int, heightDp: Int): WidgetLayout = when {
        // Нулевой/неизвестный размер — широкий вид.
        widthDp <= 0 || heightDp <= 0 -> WidgetLayout.WIDE
        // Height is checked first, so a cell 300 wide and 80 high becomes a row, not the wide
        // view.
        heightDp >= TALL_MIN_HEIGHT_DP -> if (widthDp < WIDE_MIN_WIDTH_DP) WidgetLayout.SQUARE else WidgetLayout.WIDE
        // Reached only when height is below 100, e.g. 150x60 gives ROW_NARROW and 220x60 gives
        // ROW.
        widthDp < ROW_CHIP_MIN_WIDTH_DP -> WidgetLayout.ROW_NARROW
        else -> WidgetLayout.ROW
    }

    /**
     * Нужен ли запуск после [previous]→[next]: только при переходе на ON или с ON и только если
     * предыдущее состояние известно (previous == null → false).
     */
    fun needsRun(previous: WidgetMode?, next: WidgetMode): Boolean =
        previous != null && previous != next && (previous == WidgetMode.ON || next == WidgetMode.ON)

    fun title(mode: WidgetMode): String = when (mode) {
        WidgetMode.CONNECTING -> "Подключаемся"; WidgetMode.ON -> "VPN включён"; else -> "Конор спит"
    }

    /**
     * NO_SUB text depends on the caller telling never-subscribed apart from ended.
     */
    fun status(mode: WidgetMode, neverSubscribed: Boolean): String = when (mode) {
        WidgetMode.CONNECTING -> "Подключаемся…"
        WidgetMode.ON -> "Защищено"
        WidgetMode.OFF -> "VPN выключен"
        WidgetMode.NEED_LOGIN -> "Войдите, чтобы включить VPN"
        // «никогда» — подписки ещё не было; иначе — закончилась.
        WidgetMode.NO_SUB -> if (neverSubscribed) "Нет подписки" else "Подписка закончилась"
    }

    /** Короткая фраза статуса: "Защищено", "Нет подписки", … */
    fun shortStatus(mode: WidgetMode): String = when (mode) {
        WidgetMode.CONNECTING -> "Подключаемся…"
        WidgetMode.ON -> "Защищено"
        WidgetMode.OFF -> "VPN выключен"
        WidgetMode.NEED_LOGIN -> "Войдите в Конор"
        WidgetMode.NO_SUB -> "Нет подписки"
    }

    /** Показывать ли трип — только в режимах OFF, CONNECTING и ON. */
    fun showsTrip(mode: WidgetMode): Boolean =
        mode == WidgetMode.OFF || mode == WidgetMode.CONNECTING || mode == WidgetMode.ON

    /**
     * Описание (accessibility) виджета: фраза текущего состояния + что произойдёт по нажатию.
     */
    fun dogDescription(mode: WidgetMode): String = when (mode) {
        WidgetMode.CONNECTING -> "Подключаемся. Нажмите, чтобы отменить"
        WidgetMode.ON -> "VPN включён. Нажмите, чтобы выключить"
        WidgetMode.OFF -> "Конор спит. Нажмите, чтобы включить VPN"
        WidgetMode.NEED_LOGIN -> "Конор спит. Нажмите, чтобы войти"
        WidgetMode.NO_SUB -> "Конор спит. Нажмите, чтобы продлить подписку"
    }

    /** Минимальная ширина высокого макета для широкого вида; уже — квадрат. */
    const val WIDE_MIN_WIDTH_DP = 250

    /** Минимальная ширина обычной строки; уже — узкая строка. */
    const val ROW_CHIP_MIN_WIDTH_DP = 200

    /** Минимальная высота высокого макета; ниже — строка. */
    const val TALL_MIN_HEIGHT_DP = 100

    /**
     * Anchored by matches(), so extra characters around the date fail the check.
     */
    private val DAY = Regex("\\d{4}-\\d{2}-\\d{2}")
}
