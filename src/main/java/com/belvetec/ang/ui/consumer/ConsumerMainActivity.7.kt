package com.belvetec.ang.ui.consumer

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.databinding.ActivityConsumerMainBinding
import com.belvetec.ang.handler.MmkvManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConsumerMainActivity : AppCompatActivity() {
    internal lateinit var binding: ActivityConsumerMainBinding
    private fun fetchAndDisplayTrafficCard(subUrl: String, fallbackTotalBytes: Long) {
        lifecycleScope.launch {
            loadTrafficCard(subUrl, fallbackTotalBytes)
        }
    }

    fun showNoSubscriptionUi(serverMessage: String?) {
        KonorWidgetAccount.onSubscriptionChecked(this, false)
        val hardExpiresAt = KonorApiClient.getExpiresAt(this)
        // On this screen, any stored expiry date means an earlier subscription has ended, so the
        // wording switches to renewal.
        val isExpired = !hardExpiresAt.isNullOrBlank()
        // The connect controls stay visible while connected or connecting, even without a
        // subscription.
        val showConnectedControls = vpnState == VpnState.CONNECTED || vpnState == VpnState.CONNECTING
        binding.cardNoSub.visibility = View.VISIBLE
        binding.tvNoSubMessage.text = when {
            isExpired -> "Подписка закончилась. Продлите её, чтобы снова подключаться."
            serverMessage.isNullOrBlank() -> "Нет активной подписки. Оформите её ниже."
            serverMessage.contains("Telegram", ignoreCase = true) -> "Нет активной подписки. Оформите её ниже."
            else -> serverMessage
        }
        binding.btnConnect.visibility = if (showConnectedControls) View.VISIBLE else View.GONE
        binding.viewConnectRing.visibility = if (showConnectedControls) View.VISIBLE else View.GONE
        binding.cardLocation.visibility = View.GONE
        binding.cardSubInfo.visibility = View.GONE
        binding.cardBuyOrRenew.visibility = View.VISIBLE
        binding.btnBuySubscription.text = if (isExpired) "Продлить подписку" else "Купить подписку"
        renderWorld()
    }

    fun showConnectedUi() {
        KonorWidgetAccount.onSubscriptionChecked(this, true)
        binding.cardNoSub.visibility = View.GONE
        binding.cardSubInfo.visibility = View.VISIBLE
        binding.btnConnect.visibility = View.VISIBLE
        binding.viewConnectRing.visibility = View.VISIBLE
        binding.cardLocation.visibility = View.VISIBLE
        renderWorld()
    }

    fun scheduleAutoUpdate() {
        try {
            val wm = androidx.work.multiprocess.RemoteWorkManager.getInstance(application)
            val alreadyInit = MmkvManager.decodeSettingsBool("konor_sub_work_6h_v1", false)
            val request = androidx.work.PeriodicWorkRequest.Builder(
                com.belvetec.ang.handler.SubscriptionUpdater.UpdateTask::class.java,
                360, TimeUnit.MINUTES
            ).setConstraints(
                androidx.work.Constraints.Builder()
                    .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                    .build()
            ).setInitialDelay(30, TimeUnit.MINUTES).build()
            // The first call uses UPDATE, replacing any existing "subscription_updater" schedule
            // with this 6-hour one. After that, KEEP stops each later call from restarting the
            // period and the 30-minute initial delay.
            wm.enqueueUniquePeriodicWork(
                "subscription_updater",
                if (alreadyInit) androidx.work.ExistingPeriodicWorkPolicy.KEEP
                else androidx.work.ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
            // The flag is written only after a successful enqueue, so if enqueue throws, the next
            // call tries UPDATE again.
            MmkvManager.encodeSettings("konor_sub_work_6h_v1", true)
            // Stored as the string "360", matching the 360-minute period of the request above.
            MmkvManager.encodeSettings("pref_auto_update_interval", "360")
            MmkvManager.encodeSettings("pref_auto_update_subscription", true)
        } catch (e: Exception) {
            android.util.Log.w("Konor", "Failed to schedule auto-update: ${e.message}")
        }
    }

    private fun checkForUpdate() {
        // This runs on lifecycleScope, so it is cancelled if the activity is destroyed during the
        // 3-second delay or the request.
        lifecycleScope.launch(Dispatchers.IO) {
            delay(3000)
            try {
                val http = okhttp3.OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build()
                val req = okhttp3.Request.Builder()
                    .url("https://app.vpnvendor.example/api/mobile/version")
                    .header("User-Agent", "Konor/2.0.5")
                    .build()
                val resp = http.newCall(req).execute()
                if (!resp.isSuccessful) return@launch
                val json = resp.body?.string() ?: return@launch
                val data = org.json.JSONObject(json)
                val serverVersion = data.optString("version_name", "")
                val downloadUrl = data.optString("download_url", "")
                val changelog = data.optString("changelog", "")
                // A blank checksum becomes null before it is passed to the installer.
                val sha256 = data.optString("sha256", "").takeIf { it.isNotBlank() }
                if (serverVersion.isEmpty() || downloadUrl.isEmpty()) return@launch
                if (serverVersion == "2.0.5") return@launch
                // Простое semver-сравнение по числовым частям версии.
                val isNewer = serverVersion.split(".").mapNotNull { it.toIntOrNull() }
                    .let { sv ->
                        val cv = "2.0.5".split(".").mapNotNull { it.toIntOrNull() }
                        val size = maxOf(sv.size, cv.size)
                        var newer = false
                        for (i in 0 until size) {
                            val a = sv.getOrElse(i) { 0 }
                            val b = cv.getOrElse(i) { 0 }
                            if (a > b) { newer = true; break }
                            if (a < b) break
                        }
                        newer
                    }
                if (!isNewer) return@launch
                // Пользователь запросил "промолчать на эту версию".
                val skipped = MmkvManager.decodeSettingsString("update_skipped_version")
                // Only the exact skipped version is suppressed, and a later version is offered
                // again. This runs before `required` is read, so a skipped version stays silent
                // even if it is marked required.
                if (skipped == serverVersion) return@launch
                // Force-update флаг с сервера.
                val required = data.optBoolean("required", false)
                // Dialogs must be shown on the main thread.
                withContext(Dispatchers.Main) {
                    showUpdateDialog(serverVersion, changelog, downloadUrl, required, sha256)
                }
            } catch (e: Exception) {
                android.util.Log.w("Konor", "Update check failed: ${e.message}")
            }
        }
    }

    fun showUpdateDialog(version: String, changelog: String, url: String, required: Boolean = false, sha256: String? = null) {
        val builder = com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle("Доступно обновление v$version")
            .setMessage(changelog.ifEmpty { "Рекомендуем обновить приложение." })
            .setPositiveButton("Обновить") { _, _ ->
                MmkvManager.encodeSettings("update_skipped_version", null as String?)
                KonorUpdater.downloadAndInstall(this, url, version, sha256)
            }
        // A required update has no "Later" button and cannot be dismissed, so it can never be
        // skipped.
        if (required) {
            builder.setCancelable(false)
        } else {
            builder.setNegativeButton("Позже") { _, _ ->
                MmkvManager.encodeSettings("update_skipped_version", version)
            }
        }
        builder.show()
    }

}
