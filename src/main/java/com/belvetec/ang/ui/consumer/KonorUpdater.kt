/*
 * Downloads an update APK, checks its SHA-256 when one is given, and opens the system installer on
 * it. downloadAndInstall runs in the activity's lifecycleScope. Download and hashing run on the IO
 * dispatcher, while toasts and the install intent stay on the main thread. Each failed step shows
 * a toast and returns without installing.
 */
package com.belvetec.ang.ui.consumer

import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.extension.toast
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Загрузка и установка обновления из диалога «Доступно обновление». */
object KonorUpdater {

    /**
     * MIME type that the installer matches for ACTION_VIEW.
     */
    private const val APK_TYPE = "application/vnd.android.package-archive"

    /**
     * Скачивает APK в cacheDir/updates/ (его отдаёт FileProvider, см. res/xml/file_paths.xml),
     * сверяет SHA-256, если он указан, и открывает системный установщик.
     * При несовпадении хэша файл удаляется и ничего не устанавливается.
     */
    fun downloadAndInstall(activity: AppCompatActivity, url: String, version: String, sha256: String?) {
        activity.toast("Загружаем обновление v$version…")
        activity.lifecycleScope.launch {
            val file = withContext(Dispatchers.IO) {
                // Any exception, whether network, HTTP status or file write, collapses to null and
                // gets one generic toast.
                runCatching { download(File(activity.cacheDir, "updates"), url, version) }.getOrNull()
            }
            if (file == null) {
                activity.toast("Не удалось загрузить обновление. Проверьте интернет")
                return@launch
            }
            // A null or blank hash skips the check. The expected value is trimmed and compared
            // case-insensitively with sha256Of's lowercase hex.
            if (!sha256.isNullOrBlank()) {
                val actual = withContext(Dispatchers.IO) { sha256Of(file) }
                if (!actual.equals(sha256.trim(), ignoreCase = true)) {
                    file.delete()
                    activity.toast("Файл обновления повреждён — установка отменена")
                    return@launch
                }
            }
            // getUriForFile throws if the file lies outside the provider's configured paths.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
            val install = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                activity.startActivity(install)
            } catch (_: ActivityNotFoundException) {
                activity.toast("Не удалось открыть установщик")
            }
        }
    }

    private fun download(dir: File, url: String, version: String): File {
        // An existing directory is fine, and mkdirs' result is not checked.
        dir.mkdirs()
        // Downloading the same version again overwrites the earlier file.
        val file = File(dir, "konor-$version.apk")
        val request = Request.Builder().url(url).get().build()
        KonorApiClient.client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            try {
                file.outputStream().use { out -> resp.body.byteStream().copyTo(out) }
            } catch (e: Exception) {
                // A partial file is removed before the error is rethrown.
                file.delete()
                throw e
            }
        }
        return file
    }

    private fun sha256Of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads in 64 KiB chunks, so the APK is never held in memory whole.
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
