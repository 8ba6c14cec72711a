package com.belvetec.ang.ui.consumer

import java.io.IOException

/** Код входа истёк или не найден на сервере. */
internal class TelegramAuthExpiredException : IOException("Auth code expired")
