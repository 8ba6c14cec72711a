/*
 * Fetches the news feed without authentication on the IO dispatcher and maps the "items" array
 * into NewsPost objects. The outcome is returned as a Result rather than thrown.
 */
package com.belvetec.ang.ui.consumer

import com.belvetec.ang.ui.consumer.KonorApiClient.NewsPost
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** Loads the news posts from `/api/mobile/news`. */
suspend fun fetchNews(): Result<List<NewsPost>> {
    return withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("${KonorApiClient.BASE_URL}/api/mobile/news")
                .get()
                .build()
            KonorApiClient.client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // The failure message carries the status code, for example "news 503".
                    return@withContext Result.failure(IOException("news ${resp.code}"))
                }
                // A missing or non-array "items" key gives an empty list rather than a failure. A
                // body that is not JSON throws, and the catch below returns that as a failure.
                val arr = JSONObject(body).optJSONArray("items") ?: JSONArray()
                val list = ArrayList<NewsPost>(arr.length())
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped. Missing fields become empty
                    // strings through optString.
                    val o = arr.optJSONObject(i) ?: continue
                    list.add(
                        NewsPost(
                            id = o.optString("id"),
                            text = o.optString("text"),
                            date = o.optString("date"),
                            url = o.optString("url"),
                        )
                    )
                }
                Result.success(list)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
