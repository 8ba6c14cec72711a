package com.belvetec.ang.ui.consumer

/**
 * Как обработать переход по ссылке внутри страницы оплаты. Без Android, чтобы исход можно было
 * проверить на обычной JVM.
 */
enum class PaymentLink {
    /** Схема `konorvpn:` — возврат из оплаты в приложение. */
    CLOSE,
    /** http/https (кроме СБП), `about:`/`data:`/`blob:`/`javascript:` и пустая схема. */
    STAY,
    /** http(s)-ссылка на `qr.nspk.ru` — СБП. */
    SBP,
    /** Схема `intent:`. */
    INTENT,
    /** Любая другая схема — внешнее приложение. */
    APP;

    companion object {
        private val PAGES = setOf("http", "https", "about", "data", "blob", "javascript")

        fun of(scheme: String?, host: String?): PaymentLink {
            val schemeLower = scheme?.lowercase().orEmpty()
            return when {
                // Checks run in order: konorvpn and intent are matched before the http rule, and
                // SBP is matched before the general page rule.
                schemeLower == "konorvpn" -> CLOSE
                schemeLower == "intent" -> INTENT
                (schemeLower == "http" || schemeLower == "https") && host?.lowercase() == SBP_HOST -> SBP
                // A null scheme becomes empty and stays in the page rather than leaving for an
                // app.
                schemeLower.isEmpty() || schemeLower in PAGES -> STAY
                else -> APP
            }
        }

        private const val SBP_HOST = "qr.nspk.ru"
    }
}
