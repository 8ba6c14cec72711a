package com.belvetec.ang.ui.consumer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.databinding.ActivityConsumerMainBinding
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.extension.toast
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.V2RayServiceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConsumerMainActivity : AppCompatActivity() {

    lateinit var binding: ActivityConsumerMainBinding

    private var connectWatchdog: Job? = null

    private var latestSubscriptionInfo: KonorApiClient.SubscriptionInfo? = null

    private var authCode: String? = null
    private var isPolling = false
    private var notificationPermissionRequested = false

    private val requestVpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The watchdog starts only after consent, so time spent on the system VPN dialog does
            // not count toward the 40 s.
            watchConnecting()
            startVpn()
        } else {
            updateVpnState(VpnState.DISCONNECTED)
        }
    }

    private val requestNotificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    private fun hideTrafficCard() {
        binding.cardTraffic.visibility = View.GONE
        binding.pbTraffic.progress = 0
        binding.tvTrafficInfo.text = ""
    }

    private fun isServerAccessSubscription(subItem: SubscriptionItem?, subUrl: String?): Boolean {
        if (subItem == null) return false
        // A URL match against the latest subscription info wins. Otherwise the remarks prefix
        // decides, which also covers info that has not loaded yet.
        if (latestSubscriptionInfo?.serverAccesses?.any { it.subscriptionUrl == subUrl } == true) return true
        val remarks = subItem.remarks.trim()
        return remarks.startsWith("Конор:") || remarks.startsWith("Konor:")
    }

    private fun syncTrafficCardForSelectedServer() {
        // Every missing link (selection, profile, subscription id, subscription, URL) hides the
        // card instead of showing stale traffic.
        val selectedGuid = MmkvManager.getSelectServer().orEmpty()
        if (selectedGuid.isBlank()) {
            hideTrafficCard()
            return
        }
        val profile = MmkvManager.decodeServerConfig(selectedGuid)
        val subId = profile?.subscriptionId.orEmpty()
        if (subId.isBlank()) {
            hideTrafficCard()
            return
        }
        val subItem = MmkvManager.decodeSubscription(subId)
        val subUrl = subItem?.url?.takeIf { it.isNotBlank() }
        if (subItem == null || subUrl == null) {
            hideTrafficCard()
            return
        }

        if (!isServerAccessSubscription(subItem, subUrl)) {
            hideTrafficCard()
            return
        }

        // Falls back to 0 when no server access matches this URL, for example when the card was
        // shown because of a remarks prefix alone.
        val totalBytes = latestSubscriptionInfo?.serverAccesses
            ?.firstOrNull { it.subscriptionUrl == subUrl }
            ?.trafficLimitBytes
            ?: 0L
        fetchAndDisplayTrafficCard(subUrl, totalBytes)
    }

    // ── Location picker ───────────────────────────────────────────

    private fun showLocationPicker() {
        startActivity(Intent(this, LocationsActivity::class.java))
    }

    // ── VPN connect / disconnect ──────────────────────────────────

    private fun handleConnectToggle() {
        when (vpnState) {
            VpnState.CONNECTED -> {
                setConnectedSince(0L)
                updateVpnState(VpnState.DISCONNECTING)
                V2RayServiceManager.stopVService(this)
            }
            VpnState.DISCONNECTED -> {
                // A failure reading the stored selection aborts the connect without changing the
                // state.
                try {
                    val guid = MmkvManager.getSelectServer()
                    if (guid.isNullOrEmpty()) {
                        toast("Выберите сервер")
                        showLocationPicker()
                        return
                    }
                } catch (_: Exception) {
                    toast("Перезапустите приложение")
                    return
                }
                setConnectedSince(0L)
                ensureNotificationPermission()
                updateVpnState(VpnState.CONNECTING)
                if (SettingsManager.isVpnMode()) {
                    val prepareIntent = VpnService.prepare(this)
                    // prepare() returns null once consent is already granted. Otherwise startVpn
                    // is deferred to the result callback.
                    if (prepareIntent != null) {
                        requestVpnPermission.launch(prepareIntent)
                        return
                    }
                }
                watchConnecting()
                startVpn()
            }
            else -> {}
        }
    }

    private fun ensureNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !notificationPermissionRequested &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Set before launching so the prompt appears at most once per activity instance. The
            // result is ignored and connecting goes ahead either way.
            notificationPermissionRequested = true
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun startVpn() {
        V2RayServiceManager.startVService(this)
    }

    // Falls back to DISCONNECTED if the VPN is still not up 40 seconds after connecting started.
    private fun watchConnecting() {
        // Cancel any earlier watchdog so only one timer runs per connect attempt.
        connectWatchdog?.cancel()
        connectWatchdog = lifecycleScope.launch {
            delay(40_000)
            // The state may have changed during the 40 s delay, so skip the probe unless still
            // CONNECTING.
            if (vpnState != VpnState.CONNECTING) return@launch
            val up = withContext(Dispatchers.IO) { V2RayServiceManager.probeVpnUp() }
            // Re-check the state after the probe, because a connect, disconnect or user toggle may
            // have landed while the IO call ran. Only a still-CONNECTING, not-up tunnel is reset.
            if (!up && vpnState == VpnState.CONNECTING) {
                updateVpnState(VpnState.DISCONNECTED)
                toast("VPN не запустился. Нажмите «Подключить» ещё раз")
            }
        }
    }

    private fun startTelegramAuth() {
        binding.progressBar.visibility = View.VISIBLE
        binding.btnTelegramLogin.isEnabled = false

        lifecycleScope.launch {
            KonorApiClient.requestAuthCode()
                .onSuccess { response ->
                    authCode = response.code
                    isPolling = true
                    withContext(Dispatchers.Main) {
                        binding.progressBar.visibility = View.VISIBLE
                    }
                    val tgUrl = "tg://resolve?domain=example_vpn_bot&start=auth_${response.code}"
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(tgUrl)))
                    } catch (_: Exception) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_vpn_bot?start=auth_${response.code}")))
                    }
                    // The progress bar stays visible and the login button stays disabled while
                    // polling.
                    startAuthPolling(response.code)
                }
                .onFailure {
                    binding.progressBar.visibility = View.GONE
                    binding.btnTelegramLogin.isEnabled = true
                    toast("Нет интернета или сервер недоступен")
                }
        }
    }
}
