package com.belvetec.ang.ui.consumer

/**
 * Разбирает название сервера: в начале `remarks` стоит флаг-эмодзи страны,
 * дальше название. По этим данным собирается плашка сервера с флагом и именем.
 */
data class KonorServerLabel(val flag: String, val name: String) {
    companion object {
        /**
         * Two regional-indicator symbols in a row form one flag emoji; a single symbol alone is
         * not matched.
         */
        private val FLAG = Regex("[\\x{1F1E6}-\\x{1F1FF}]{2}")
        private val SPACES = Regex("\\s+")

        // Заглушки, когда название сервера ещё не известно (или выбран «Автовыбор»).
        val AUTO = KonorServerLabel("⚡", "Автовыбор")
        val NONE = KonorServerLabel("🌍", "Выберите страну")

        /** Собирает плашку по названию сервера; пустое название даёт [NONE], автовыбор — [AUTO]. */
        fun of(remarks: String?, isAuto: Boolean): KonorServerLabel {
            if (isAuto) return AUTO
            // Null, empty or whitespace-only remarks all fall back to NONE.
            val text = remarks?.takeIf { it.isNotBlank() } ?: return NONE
            val flag = flagOf(text)
            // If the remark holds nothing but a flag, the cleaned name is empty, so the trimmed
            // original text is shown instead.
            var name = cleanName(text).ifEmpty { text.trim() }
            return KonorServerLabel(flag, name)
        }

        // Если в remarks нет эмодзи-флага, по ключевым словам подбираем его вручную.
        private val FLAG_BY_NAME = listOf(
            "россия" to "🇷🇺", "russia" to "🇷🇺",
            "нидерланды" to "🇳🇱", "netherlands" to "🇳🇱",
            "германия" to "🇩🇪", "germany" to "🇩🇪",
            "финляндия" to "🇫🇮", "finland" to "🇫🇮",
            "турция" to "🇹🇷", "turkey" to "🇹🇷",
            "сша" to "🇺🇸", "usa" to "🇺🇸", "united states" to "🇺🇸",
            "великобритания" to "🇬🇧", "united kingdom" to "🇬🇧",
            "франция" to "🇫🇷", "france" to "🇫🇷",
            "канада" to "🇨🇦", "canada" to "🇨🇦",
            "япония" to "🇯🇵", "japan" to "🇯🇵",
            "сингапур" to "🇸🇬", "singapore" to "🇸🇬",
            "австралия" to "🇦🇺", "australia" to "🇦🇺",
            "казахстан" to "🇰🇿", "kazakhstan" to "🇰🇿",
            "чехия" to "🇨🇿", "czech" to "🇨🇿",
            "польша" to "🇵🇱", "poland" to "🇵🇱",
            "швеция" to "🇸🇪", "sweden" to "🇸🇪",
        )

        /**
         * An emoji flag in the text wins over keyword guessing; with neither, the globe is
         * returned.
         */
        fun flagOf(remark: String): String {
            FLAG.find(remark)?.let { return it.value }
            val lower = remark.lowercase()
            // First match in list order wins, and matching is by substring, so a word containing a
            // keyword also matches.
            val guessed = FLAG_BY_NAME.firstOrNull { (word, _) -> lower.contains(word) }?.second
            if (guessed != null) return guessed
            return "🌍"
        }

        // Убираем все эмодзи-флаги, дальше сжимаем пробелы.
        fun cleanName(text: String): String =
            text.replace(FLAG, " ")
                .replace(SPACES, " ")
                .trim()
    }
}
