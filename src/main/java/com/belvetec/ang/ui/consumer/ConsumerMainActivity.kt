package com.belvetec.ang.ui.consumer

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.databinding.ActivityConsumerMainBinding
import com.belvetec.ang.extension.toast
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.PerAppProxyActivity
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.Utils
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ConsumerMainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityConsumerMainBinding
    private var authCode: String? = null
    private var isPolling = false
    private var timerJob: Job? = null
    private var speedJob: Job? = null

    private fun showUnreachableDialogAction(activity: ConsumerMainActivity, di: android.content.DialogInterface, which: Int) {
        // The setting is saved before reconnect() so the restarted tunnel picks it up; when not
        // connected, only the toast is shown.
        MmkvManager.encodeSettings("pref_fragment_enabled", true)
        activity.toast("Фрагментация включена, переподключаемся")
        activity.reconnect()
    }

    /** Перезапуск туннеля, если уже подключены. */
    private fun reconnect() {
        // This does nothing unless connected, so settings changed while disconnected take effect
        // on the next connect.
        if (vpnState != VpnState.CONNECTED) return
        updateVpnState(VpnState.CONNECTING)
        MessageUtil.sendMsg2Service(this, 5, "")
    }

    /** Есть ли сейчас интернет. */
    private fun hasInternet(): Boolean {
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            // No active network, or no capabilities for it, counts as offline.
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            // If the check itself throws, the device is assumed to be online, so a failed check
            // never blocks the caller.
            true // не смогли проверить
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // применяем выбранную тему до создания окна
        applyThemeFromPrefs()
        super.onCreate(savedInstanceState)
        binding = ActivityConsumerMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        val accentColor = android.util.TypedValue()
        theme.resolveAttribute(android.R.attr.colorBackground, accentColor, true)
        window.statusBarColor = androidx.core.content.ContextCompat.getColor(this, com.belvetec.ang.R.color.konor_bg_dark)
        window.navigationBarColor = androidx.core.content.ContextCompat.getColor(this, com.belvetec.ang.R.color.konor_bg_dark)
        
        
        setupUi()
        
        // Show onboarding on first launch
        if (!KonorApiClient.isOnboardingDone(this)) {
            // Onboarding opens on top, and the rest of onCreate still runs underneath it.
            startActivity(Intent(this, OnboardingActivity::class.java))
        }
        
        handleDeepLink(intent)
        // запрос на открытие выбора локаций
        if (intent?.getBooleanExtra("open_locations", false) == true) {
            showLocationPicker()
        }
        connectIfAskedByWidget(intent)

        checkForUpdate()
        scheduleAutoUpdate()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
        if (intent.getBooleanExtra("open_locations", false)) {
            showLocationPicker()
        }
        connectIfAskedByWidget(intent)
    }

    /** Если интент просит подключиться (виджет "Подключиться") — подключаемся сразу. */
    private fun connectIfAskedByWidget(intent: Intent?) {
        if (intent == null) return
        if (intent.getBooleanExtra("konor_connect", false)) {
            // The extra is removed so that handling the same Intent object again does not trigger
            // a second connect.
            intent.removeExtra("konor_connect")
            // This only acts when disconnected, because handleConnectToggle toggles and would
            // otherwise disconnect.
            if (vpnState == VpnState.DISCONNECTED) handleConnectToggle()
        }
    }

    override fun onResume() {
        super.onResume()
        // При возврате на экран мир и трафик всегда свежие
        updateTodayTraffic()
        renderWorld()

        // Тихо проверяем протухший токен и обновляем подписку
        if (KonorApiClient.isLoggedIn(this)) {
            lifecycleScope.launch {
                // The subscription is refreshed only when refreshTokenIfNeeded reports true.
                if (KonorApiClient.refreshTokenIfNeeded(this@ConsumerMainActivity)) {
                    refreshSubscription(silent = true)
                }
            }
        }

        // Подписываемся на состояние VPN
        ContextCompat.registerReceiver(this, vpnStateReceiver, IntentFilter("com.squickme.konorvpn.action.activity"), Utils.receiverFlags())
        // The receiver is registered first so a broadcast sent in reply to this message is not
        // missed.
        MessageUtil.sendMsg2Service(this, 1, "")
        
        // Если VPN уже подключен — показываем таймер сразу
        if (vpnState == VpnState.CONNECTED) {
            binding.tvTimer.visibility = View.VISIBLE
            binding.layoutSpeed.visibility = View.VISIBLE
            // A job is started only if none is running, so repeated resumes do not stack timers or
            // speed monitors.
            if (timerJob == null || !timerJob!!.isActive) startTimer()
            if (speedJob == null || !speedJob!!.isActive) startSpeedMonitor()
        }
        
        // Авто-подбор локации
        var serverChanged = false
        // If auto-select throws, serverChanged stays false and no reconnect happens.
        try { serverChanged = ensureAutoSelectLocally() } catch (_: Exception) {}
        try { updateSelectedServer() } catch (_: Exception) {}
        // The tunnel is restarted only when the selection actually changed while connected.
        if (serverChanged && vpnState == VpnState.CONNECTED) {
            reconnect()
        }
        
        updateAuthState()
        
        // Возобновляем ожидание входа, если оно шло
        if (isPolling && authCode != null) {
            startAuthPolling(authCode!!)
        }

        // ⚡ Умное авто-обновление: при каждом открытии приложения (не чаще раза в 5 минут),
        // если подписка уже есть — тихо подтягиваем свежий список серверов.
        val subUrl = KonorApiClient.getSubscriptionUrl(this)
        if (!subUrl.isNullOrBlank()) {
            val prefs = getSharedPreferences("konor_timer", MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val last = prefs.getLong("last_auto_refresh_ms", 0L)
            // 5 * 60_000 ms is 300000 ms. With no stored value (0), the first resume always
            // refreshes. The time is saved right after the call, whatever its outcome.
            if (now - last > 5 * 60_000L) {           // не чаще 5 мин
                refreshSubscription(silent = true)
                prefs.edit().putLong("last_auto_refresh_ms", now).apply()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Отключаем обработчики
        try {
            // Registration happens in onResume, so this pairs with it. An exception for a receiver
            // that is not registered is ignored.
            unregisterReceiver(vpnStateReceiver)
        } catch (_: Exception) {}
    }

    private fun setupUi() {
        binding.btnConnect.setOnClickListener { handleConnectToggle() }
        binding.btnTelegramLogin.setOnClickListener { startTelegramAuth() }
        binding.btnGuest.setOnClickListener { startGuest() }
        // Вход по email/паролю → отдельный экран EmailLoginActivity
        binding.btnEmailLogin.setOnClickListener {
            startActivity(Intent(this, EmailLoginActivity::class.java))
        }
        binding.rowLocation.setOnClickListener { showLocationPicker() }
        binding.btnBuySubscription.setOnClickListener {
            startActivity(Intent(this, BuyActivity::class.java))
        }
        binding.btnRefreshSub.setOnClickListener { refreshSubscription(silent = false) }
        binding.tvWorldChip.setOnClickListener { startActivity(Intent(this, BuyActivity::class.java)) }
        binding.chipToday.setOnClickListener { toast("Трафик через VPN за сегодня: 1 км прогулки — это 100 МБ") }

        // Землю мира переставляем при каждом изменении раскладки мира и нижнего блока
        binding.worldView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> placeWorldGround() }
        binding.bottomStack.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> placeWorldGround() }

        setupLeashDrag()
        // Настройки — отдельный экран
        binding.btnSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        // нижняя навигация
        KonorTabbar.bind(this, KonorTabbar.Tab.HOME)
        // Повторно смотреть онбординг
        binding.btnInstruction.setOnClickListener {
            startActivity(Intent(this, OnboardingActivity::class.java).putExtra("replay", true))
        }
        binding.btnAuthCheck.setOnClickListener {
            // The isPolling flag keeps a second poll from starting while one is already running.
            if (authCode != null && !isPolling) {
                isPolling = true
                startAuthPolling(authCode!!)
                toast("Проверяем…")
            }
        }

        // Инициализация состояния
        updateVpnState(VpnState.DISCONNECTED)
        
        // показать «что нового», если нужно
        if (WhatsNewActivity.shouldShow(this)) {
            startActivity(Intent(this, WhatsNewActivity::class.java))
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Settings menu
    // ─────────────────────────────────────────────────────────────
    private fun showSettingsMenu() {
        val prefs = getSharedPreferences("konor_prefs", MODE_PRIVATE)
        val currentTheme = prefs.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        val currentKs = prefs.getBoolean("kill_switch", false)

        val themeLabel = when (currentTheme) {
            AppCompatDelegate.MODE_NIGHT_YES -> "Тёмная"
            AppCompatDelegate.MODE_NIGHT_NO -> "Светлая"
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> "Как в системе"
            else -> "Тёмная"
        }

        // Пункты: Тема, Kill Switch, Приложения через Конор, Инструкция
        val items = arrayOf(
            "🎨  Тема: $themeLabel",
            "🛡  Kill Switch: ${if (currentKs) "Вкл" else "Выкл"}",
            "📱  Приложения через Конор",
            "❓  Инструкция"
        )

        com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle("Настройки")
            .setItems(items) { dialog, which ->
                when (which) {
                    // These indices must stay in the same order as the items array.
                    0 -> showThemePicker()
                    1 -> showKillSwitchDialog()
                    2 -> startActivity(Intent(this, PerAppProxyActivity::class.java))
                    3 -> startActivity(Intent(this, OnboardingActivity::class.java).putExtra("replay", true))
                }
            }
            .show()
    }

}
