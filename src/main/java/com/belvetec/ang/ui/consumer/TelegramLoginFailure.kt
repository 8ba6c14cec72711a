package com.belvetec.ang.ui.consumer

/** Почему вход через Telegram не завершился. */
enum class TelegramLoginFailure { EXPIRED, NETWORK, TIMEOUT, INVALID_RESPONSE }
