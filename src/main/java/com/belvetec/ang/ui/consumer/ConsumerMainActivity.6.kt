package com.belvetec.ang.ui.consumer

import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.databinding.ActivityConsumerMainBinding
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConsumerMainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityConsumerMainBinding
    private var latestSubscriptionInfo: KonorApiClient.SubscriptionInfo? = null

    private fun refreshSubscription(silent: Boolean) {
        binding.btnRefreshSub.isEnabled = false
        binding.progressBar.visibility = View.VISIBLE

        lifecycleScope.launch {
            val result = KonorApiClient.fetchSubscription(this@ConsumerMainActivity)

            result.onSuccess { sub ->
                latestSubscriptionInfo = sub
                val targets = subscriptionTargets(sub)
                // With a subscription but no usable URLs, nothing is synced and no message is
                // shown.
                if (!sub.hasSubscription || targets.isEmpty()) {
                    if (!sub.hasSubscription) {
                        withContext(Dispatchers.Main) { showNoSubscription(sub) }
                    }
                    return@onSuccess
                }

                val nodeCount = syncSubscriptionTargets(targets)
                // This is the main subscription when it has a URL, otherwise the first server
                // access that has one.
                val firstTarget = targets.first()
                withContext(Dispatchers.Main) {
                    applyFirstTarget(firstTarget, silent, nodeCount)
                }
            }

            result.onFailure { err ->
                Log.d("KonorSub", "refreshSubscription failed: ${err.message}")
                // When the fetch fails, the stored managed subscriptions are reused; any exception
                // while updating them yields a count of 0.
                val nodeCount = refreshCachedKonorSubscriptions()
                // Expired or rejected tokens are reported as an auth problem
                val isAuth =
                    err.message?.contains("expired", ignoreCase = true) == true ||
                    err.message?.contains("401") == true ||
                    err.message?.contains("Invalid token", ignoreCase = true) == true
                withContext(Dispatchers.Main) { showRefreshError(nodeCount, silent, isAuth) }
            }

            // Runs after success, after the early return and after failure, so the main screen is
            // redrawn whatever the outcome.
            withContext(Dispatchers.Main) {
                refreshMainUi()
            }
        }
    }

    private suspend fun refreshCachedKonorSubscriptions(): Int = withContext(Dispatchers.IO) {
        try {
            var nodeCount = 0
            MmkvManager.decodeSubscriptions()
                .filter { isManagedKonorSubscription(it.subscription) }
                .forEach { cache ->
                    nodeCount += AngConfigManager.updateConfigViaSub(cache)
                }
            ensureAutoSelectLocally()
            nodeCount
        } catch (e: Exception) {
            Log.w("KonorSub", "cached subscription refresh failed", e)
            0
        }
    }

    private fun ensureAutoSelectLocally(): Boolean {
        val previous = MmkvManager.getSelectServer()
        val subUrl = KonorApiClient.getSubscriptionUrl(this)
        val subs = MmkvManager.decodeSubscriptions()
        // Prefer the saved subscription URL, then fall back to the subscription named by remarks
        val target = (if (!subUrl.isNullOrBlank()) {
            subs.firstOrNull { it.subscription.url == subUrl }
        } else null) ?: subs.firstOrNull {
            it.subscription.remarks == "Конор" || it.subscription.remarks == "KonorVPN"
        } ?: return false

        KonorAutoSelect.ensure(target.guid)
        // True only if KonorAutoSelect changed the selected server.
        return MmkvManager.getSelectServer() != previous
    }

    private fun subscriptionTargets(
        sub: KonorApiClient.SubscriptionInfo
    ): List<SubscriptionTarget> {
        val targets = mutableListOf<SubscriptionTarget>()
        if (!sub.subscriptionUrl.isNullOrBlank()) {
            targets += SubscriptionTarget(
                remarks = "Конор",
                url = sub.subscriptionUrl,
                expiresAt = sub.expiresAt
            )
        }
        sub.serverAccesses.forEach { access ->
            val accessUrl = access.subscriptionUrl?.takeIf { it.isNotBlank() } ?: return@forEach
            // Falls back from name to code, then to "Сервер" when both are blank.
            val serverName = access.name.ifBlank { access.code.ifBlank { "Сервер" } }
            targets += SubscriptionTarget(
                remarks = "Конор: $serverName",
                url = accessUrl,
                expiresAt = access.expiresAt
            )
        }
        // distinctBy keeps the first entry per URL, so a server access that repeats the main URL
        // is dropped and the main entry keeps remarks "Конор".
        return targets.distinctBy { it.url }
    }

    /**
     * The prefix "Конор:" matches the per-server entries built in subscriptionTargets.
     */
    private fun isManagedKonorSubscription(item: SubscriptionItem): Boolean =
        item.remarks == "Конор" ||
            item.remarks == "KonorVPN" ||
            item.remarks.startsWith("Конор:")

    private suspend fun syncSubscriptionTargets(targets: List<SubscriptionTarget>): Int = withContext(Dispatchers.IO) {
        syncTargetsToStorage(targets, this@ConsumerMainActivity)
    }

    private fun importSubscription(url: String, remarks: String = "Конор") {
        KonorApiClient.saveSubscriptionUrl(this, url)

        val existing = MmkvManager.decodeSubscriptions().firstOrNull {
            it.subscription.url == url
        }
        if (existing != null) {
            // Remarks of the current selection are read before the background import, which may
            // change the selection.
            val previousSelected = MmkvManager.decodeServerConfig(MmkvManager.getSelectServer().orEmpty())
            val previousAddress = previousSelected?.remarks
            lifecycleScope.launch(Dispatchers.IO) {
                applyImportedSubscription(existing, previousAddress, this@ConsumerMainActivity)
            }
            return
        }

        // Only reached for a new URL: every other managed subscription is removed, so a single
        // managed one remains afterwards.
        MmkvManager.decodeSubscriptions()
            .filter { isManagedKonorSubscription(it.subscription) && it.subscription.url != url }
            .forEach { MmkvManager.removeSubscription(it.guid) }

        val subId = UUID.randomUUID().toString()
        MmkvManager.encodeSubscription(
            subId,
            SubscriptionItem(
                remarks = remarks,
                url = url,
                enabled = true,
                autoUpdate = true
            )
        )

        // Включить автообновление
        scheduleAutoUpdate()

        // Инициализировать список серверов
        lifecycleScope.launch(Dispatchers.IO) { fetchNewSubscription(subId, this@ConsumerMainActivity) }
    }

}
