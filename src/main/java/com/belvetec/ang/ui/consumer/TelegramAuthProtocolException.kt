package com.belvetec.ang.ui.consumer

import java.io.IOException

/** Ответ пришёл, но не похож на наш протокол. */
internal class TelegramAuthProtocolException : IOException("Invalid auth response")
