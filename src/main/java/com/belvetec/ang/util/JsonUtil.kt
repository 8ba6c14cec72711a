package com.belvetec.ang.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser

/** JSON через Gson: объекты настроек/серверов и конфиги ядра. */
object JsonUtil {

    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val gsonPretty: Gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()

    fun toJson(src: Any?): String = gson.toJson(src)

    fun toJsonPretty(src: Any?): String? = gsonPretty.toJson(src)

    /** Объект из JSON или null, если строка пуста или не разбирается. */
    fun <T> fromJson(src: String?, classOfT: Class<T>): T? {
        if (src.isNullOrBlank()) return null
        return try {
            gson.fromJson(src, classOfT)
        } catch (e: JsonParseException) {
            null
        }
    }

    /** JSON-объект из строки; null — если это не JSON или не объект. */
    fun parseString(src: String?): JsonObject? {
        if (src.isNullOrBlank()) return null
        return try {
            JsonParser.parseString(src).takeIf { it.isJsonObject }?.asJsonObject
        } catch (e: JsonParseException) {
            null
        }
    }
}
