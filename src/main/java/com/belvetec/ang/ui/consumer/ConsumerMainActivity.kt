/*
 * ConsumerMainActivity runs the consumer home screen: it connects and disconnects the VPN through
 * a draggable leash control, handles Telegram, email and guest sign-in, imports and refreshes the
 * subscription, and paints an animated world scene. The field vpnState is the screen's own view of
 * the tunnel; every write goes through updateVpnState, which calls applyVpnStateUi, and that in
 * turn calls renderLeash and renderWorld. Service broadcasts reach vpnStateReceiver only between
 * onResume and onPause, so onResume registers the receiver, asks the service for its state and
 * checks V2RayServiceManager.isRunning to catch changes made while the screen was away.
 * Subscription data flows from KonorApiClient.fetchSubscription through subscriptionTargets into
 * stored subscriptions, with syncMutex serializing the writes.
 */
package com.belvetec.ang.ui.consumer

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityConsumerMainBinding
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.extension.toast
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.CoreConfig
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.V2RayServiceManager
import com.belvetec.ang.ui.PerAppProxyActivity
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.Utils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.net.URI
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Consumer main screen. The leash is the connect control: a drag-knob with the paw
 * at its tip.
 */
class ConsumerMainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before setupUi runs; reading it earlier throws, which is why
     * renderWorld checks isInitialized before touching any view.
     */
    internal lateinit var binding: ActivityConsumerMainBinding
    /**
     * Set from the auth code response in startTelegramAuth and kept after polling stops, so
     * btnAuthCheck and onResume can poll again with the same code.
     */
    private var authCode: String? = null
    /**
     * Loop condition of startAuthPolling. Setting it to false ends the loop at the next check,
     * after the pending delay; it is cleared on success, on error and when MAX_POLLS runs out.
     */
    private var isPolling = false
    /**
     * Each of these holds the outer coroutine that wraps repeatOnLifecycle. onResume treats null
     * or inactive as "not running" and restarts it.
     */
    private var timerJob: Job? = null
    private var speedJob: Job? = null

    /**
     * Positive action of the "server not responding" dialog. Turning the fragmentation setting on
     * also stops checkServer from offering it again, because checkServer reads the same key.
     */
    private fun showUnreachableDialogAction(activity: ConsumerMainActivity, di: android.content.DialogInterface, which: Int) {
        MmkvManager.encodeSettings("pref_fragment_enabled", true)
        activity.toast("Фрагментация включена, переподключаемся")
        activity.reconnect()
    }

    /** Перезапуск туннеля, если уже подключены. */
    private fun reconnect() {
        // Only a live tunnel is restarted; in any other state only the stored setting changes.
        if (vpnState != VpnState.CONNECTED) return
        // Entering CONNECTING first makes the receiver ignore a NOT_RUNNING broadcast sent during
        // the restart, so the session is not reset and the screen does not drop to DISCONNECTED.
        updateVpnState(VpnState.CONNECTING)
        MessageUtil.sendMsg2Service(this, MessageUtil.MSG_STATE_RESTART, "")
    }

    /** Ответы VPN-сервиса (MessageUtil) → состояние экрана. */
    private val vpnStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing "key" extra reads as 0. Keys that match no branch below pass through
            // without any effect.
            when (intent.getIntExtra("key", 0)) {
                // RUNNING also arrives as the reply to MSG_REGISTER_CLIENT on each resume. The
                // guard stops repeated replies from recording a new start and repainting an
                // already connected screen.
                MessageUtil.MSG_STATE_RUNNING -> if (vpnState != VpnState.CONNECTED) {
                    // A session already counting (connectedSince set) keeps its start time.
                    KonorSession.markConnected()
                    updateVpnState(VpnState.CONNECTED)
                }
                // While a start is in flight (CONNECTING) the core is not up yet; its own result
                // follows as START_SUCCESS or START_FAILURE.
                MessageUtil.MSG_STATE_NOT_RUNNING -> if (vpnState != VpnState.CONNECTING) {
                    // The reset clears the session start, so the timer counts from zero on the
                    // next connection.
                    KonorSession.reset()
                    updateVpnState(VpnState.DISCONNECTED)
                }
                // A fresh start passes the current time explicitly, while RUNNING calls
                // markConnected with no argument.
                MessageUtil.MSG_STATE_START_SUCCESS -> {
                    // updateVpnState starts the timer, the speed monitor and checkServer only when
                    // the state was not already CONNECTED.
                    KonorSession.markConnected(System.currentTimeMillis())
                    updateVpnState(VpnState.CONNECTED)
                }
                MessageUtil.MSG_STATE_START_FAILURE -> {
                    // ERROR makes the button non-clickable and colours the ring. The service's
                    // "content" extra, or an empty string when it is missing, goes to the failure
                    // report.
                    updateVpnState(VpnState.ERROR)
                    KonorReport.showStartFailure(
                        this@ConsumerMainActivity,
                        "VPN не запустился. Попробуйте ещё раз или выберите другую локацию.",
                        intent.getStringExtra("content").orEmpty(),
                    )
                    // Launched in lifecycleScope, so this delayed reset is cancelled if the
                    // activity is destroyed first.
                    lifecycleScope.launch { resetVpnErrorAfter2500() }
                }
                MessageUtil.MSG_STATE_STOP_SUCCESS -> {
                    // Unlike NOT_RUNNING, a confirmed stop resets the screen whatever state it was
                    // in.
                    KonorSession.reset()
                    updateVpnState(VpnState.DISCONNECTED)
                }
            }
        }
    }

    /** Есть ли сейчас интернет. */
    private fun hasInternet(): Boolean {
        // Returns false when there is no active network or it has no capabilities. Only
        // NET_CAPABILITY_INTERNET is checked, not whether the network was validated.
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            // Any failure counts as "online", so checkServer still offers fragmentation rather
            // than blaming a missing connection.
            true // не смогли проверить
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // применяем выбранную тему до создания окна
        applyThemeFromPrefs()
        // The theme was applied before this call; the binding is inflated and set right after,
        // before any view is touched.
        super.onCreate(savedInstanceState)
        binding = ActivityConsumerMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // renderWorld later replaces the status bar colour with the scene's sky colour; the
        // navigation bar keeps this one.
        window.statusBarColor = androidx.core.content.ContextCompat.getColor(this, com.belvetec.ang.R.color.konor_bg_dark)
        window.navigationBarColor = androidx.core.content.ContextCompat.getColor(this, com.belvetec.ang.R.color.konor_bg_dark)
        
        
        // setupUi ends with updateVpnState(DISCONNECTED), so the state is painted before deep
        // links or widget requests are handled.
        setupUi()
        
        // Show onboarding on first launch
        if (!KonorApiClient.isOnboardingDone(this)) {
            // The onboarding screen opens on top, and onCreate continues, so deep links and
            // connect requests are still handled underneath.
            startActivity(Intent(this, OnboardingActivity::class.java))
        }
        
        // Deep links are handled first, because a "sub" link can import a subscription and an
        // "auth" link refreshes the signed-in layout.
        handleDeepLink(intent)
        // запрос на открытие выбора локаций
        if (intent?.getBooleanExtra("open_locations", false) == true) {
            showLocationPicker()
        }
        connectIfAskedByWidget(intent)

        // Runs after a 3-second delay on the IO dispatcher, so startup is not held up by the
        // network call.
        checkForUpdate()
        // Called on every creation; once the stored flag is set the work is enqueued with KEEP,
        // which leaves the existing schedule alone.
        scheduleAutoUpdate()
    }

    /**
     * Runs when an intent reaches the existing instance. It repeats the intent handling of
     * onCreate but skips onboarding and the update check.
     */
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
        // removeExtra keeps the same intent from triggering a second connect if it is handled
        // again.
        if (intent == null) return
        if (intent.getBooleanExtra("konor_connect", false)) {
            intent.removeExtra("konor_connect")
            // Only a disconnected screen connects, so a widget tap never turns the VPN off or
            // interrupts a start.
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
                // The subscription is refreshed only when the token check returns true.
                if (KonorApiClient.refreshTokenIfNeeded(this@ConsumerMainActivity)) {
                    refreshSubscription(silent = true)
                }
            }
        }

        // Подписываемся на состояние VPN
        ContextCompat.registerReceiver(this, vpnStateReceiver, IntentFilter("com.squickme.konorvpn.action.activity"), Utils.receiverFlags())
        // The service replies with its state as a broadcast. The receiver is registered first, so
        // the reply is not lost.
        MessageUtil.sendMsg2Service(this, MessageUtil.MSG_REGISTER_CLIENT, "")
        // A service that ended while the screen was away answers nothing: the core (same process)
        // tells whether the VPN is still up. A start in flight (CONNECTING) has no core yet.
        if (!V2RayServiceManager.isRunning() && vpnState != VpnState.CONNECTING) {
            // Clearing the session here means the next connection's timer starts from zero.
            KonorSession.reset()
            updateVpnState(VpnState.DISCONNECTED)
        }
        
        // Если VPN уже подключен — показываем таймер сразу
        if (vpnState == VpnState.CONNECTED) {
            // updateVpnState does not restart the loops when the state is already CONNECTED, and a
            // paused screen may have lost them, so each one is started only if it is missing or
            // inactive.
            binding.tvTimer.visibility = View.VISIBLE
            binding.layoutSpeed.visibility = View.VISIBLE
            if (timerJob == null || !timerJob!!.isActive) startTimer()
            if (speedJob == null || !speedJob!!.isActive) startSpeedMonitor()
        }
        
        // Авто-подбор локации
        var serverChanged = false
        // Returns true when the selected server changed. Failures are swallowed so the rest of
        // onResume still runs.
        try { serverChanged = ensureAutoSelectLocally() } catch (_: Exception) {}
        try { updateSelectedServer() } catch (_: Exception) {}
        if (serverChanged && vpnState == VpnState.CONNECTED) {
            // A tunnel already running on the old server is restarted so it uses the new
            // selection.
            reconnect()
        }
        
        // For a signed-in user without a subscription URL this also starts
        // fetchAndImportSubscription.
        updateAuthState()
        
        // Возобновляем ожидание входа, если оно шло
        if (isPolling && authCode != null) {
            // startAuthPolling cancels any previous poll job, so resuming never leaves two loops
            // running.
            startAuthPolling(authCode!!)
        }

        // ⚡ Умное авто-обновление: при каждом открытии приложения (не чаще раза в 5 минут),
        // если подписка уже есть — тихо подтягиваем свежий список серверов.
        val subUrl = KonorApiClient.getSubscriptionUrl(this)
        if (!subUrl.isNullOrBlank()) {
            // The last refresh time is kept in SharedPreferences, so the throttle holds across
            // process restarts. Example: a stored value of 0 (never refreshed) gives now minus 0,
            // far above 300000 ms, so the refresh runs.
            val prefs = getSharedPreferences("konor_timer", MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val last = prefs.getLong("last_auto_refresh_ms", 0L)
            if (now - last > 5 * 60_000L) {           // не чаще 5 мин
                refreshSubscription(silent = true)
                // The timestamp is written when the refresh is launched, not when it succeeds, so
                // a failed refresh also waits the full five minutes.
                prefs.edit().putLong("last_auto_refresh_ms", now).apply()
            }
        }
    }

    override fun onPause() {
        // After this the screen misses service broadcasts; onResume makes up for that by
        // registering again and asking the service for its state.
        super.onPause()
        // Отключаем обработчики
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which the catch absorbs.
            unregisterReceiver(vpnStateReceiver)
        } catch (_: Exception) {}
    }

    private fun setupUi() {
        // The touch listener installed by setupLeashDrag forwards a plain tap to performClick,
        // which ends up here.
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

        // Installs the touch handler that turns a horizontal drag of the knob into a connect or
        // disconnect.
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
            // Polling starts only if a code exists and no loop is running. Each start gets a fresh
            // window of MAX_POLLS attempts.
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
            // The check is made once per creation of the screen, after the rest of the UI is
            // wired.
            startActivity(Intent(this, WhatsNewActivity::class.java))
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Settings menu
    // ─────────────────────────────────────────────────────────────
    private fun showSettingsMenu() {
        // Reads the same preferences file and keys that applyThemeFromPrefs and
        // showKillSwitchDialog use.
        val prefs = getSharedPreferences("konor_prefs", MODE_PRIVATE)
        val currentTheme = prefs.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        val currentKs = prefs.getBoolean("kill_switch", false)

        // A stored mode that is none of the three known values is labelled as dark.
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

        // The index passed by setItems follows the order of the items array, so the when below
        // must be kept in the same order.
        com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle("Настройки")
            .setItems(items) { dialog, which ->
                when (which) {
                    0 -> showThemePicker()
                    1 -> showKillSwitchDialog()
                    2 -> startActivity(Intent(this, PerAppProxyActivity::class.java))
                    3 -> startActivity(Intent(this, OnboardingActivity::class.java).putExtra("replay", true))
                }
            }
            .show()
    }

    /**
     * This lives in the companion rather than the instance, so it survives the activity being
     * recreated, for example by a theme change. Held in the companion, so every instance of the
     * activity shares the last measurement.
     */
    companion object {
        // last measured ping, shown on the status line while connected
        // Последний замер задержки, мс. В памяти — переживает свёртывание, но не рестарт процесса.
        private var lastLatencyMs: Long? = null
        /**
         * The delay comes before each request, so the first poll goes out 2 s after start; 60
         * polls × 2 s gives a 120 s window.
         */
        private const val POLL_INTERVAL_MS = 2_000L
        private const val MAX_POLLS = 60 // 2 minutes
        // One subscription sync at a time: the first start runs the import and the refresh together.
        private val syncMutex = Mutex()
    }

    /**
     * All writes in this class go through updateVpnState. It mirrors what the screen last learned
     * from the service, not the service itself.
     */
    internal var vpnState: VpnState = VpnState.DISCONNECTED

    /**
     * Set by checkServer when no server answered its ping; it switches the scene to SNIFF and is
     * cleared whenever the state leaves CONNECTED.
     */
    private var serversUnreachable = false

    // Byte counters and time of the last speed sample (SpeedMonitorLoop).
    internal var lastProxyUp = 0L
    internal var lastProxyDown = 0L
    internal var lastSpeedTime = 0L

    private fun showThemePicker() {
        // Example: a stored mode not in the modes array gives indexOf -1, which coerceAtLeast(0)
        // turns into the first option.
        val prefs   = getSharedPreferences("konor_prefs", MODE_PRIVATE)
        val current = prefs.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        val options   = arrayOf("Тёмная", "Светлая", "Как в системе")
        val modes     = intArrayOf(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        var selected  = modes.indexOf(current).coerceAtLeast(0)

        MaterialAlertDialogBuilder(this)
            .setTitle("Выберите тему")
            .setSingleChoiceItems(options, selected) { _, i -> selected = i }
            .setPositiveButton("OK") { _, _ ->
                prefs.edit().putInt("theme_mode", modes[selected]).apply()
                // The mode takes effect at once and is also saved, so applyThemeFromPrefs restores
                // it on the next creation.
                AppCompatDelegate.setDefaultNightMode(modes[selected])
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // Kill Switch: stores the preference and opens the system VPN settings.
    private fun showKillSwitchDialog() {
        val prefs   = getSharedPreferences("konor_prefs", MODE_PRIVATE)
        // The dialog flips whatever value was read when it opened.
        val enabled = prefs.getBoolean("kill_switch", false)

        MaterialAlertDialogBuilder(this)
            .setTitle("Kill Switch")
            .setMessage(
                "Когда Kill Switch включён, интернет полностью блокируется, " +
                "если соединение с Конор отключается.\n\n" +
                "Это защищает от утечки данных, но интернет не будет работать без подключения.\n\n" +
                "Сейчас: ${if (enabled) "Включён ✓" else "Выключен"}"
            )
            .setPositiveButton(if (enabled) "Выключить" else "Включить") { _, _ ->
                val newState = !enabled
                // Only the preference is written here; the system VPN settings opened next are
                // where the user changes the system-level behaviour.
                prefs.edit().putBoolean("kill_switch", newState).apply()

                toast(if (newState) "Kill Switch включён" else "Kill Switch выключен")
                // An ActivityNotFoundException, raised when no settings screen handles the action,
                // is ignored.
                try {
                    // Open system VPN settings
                    val intent = Intent("android.net.vpn.SETTINGS")
                    startActivity(intent)
                } catch (e: Exception) { /* no-op */ }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun applyThemeFromPrefs() {
        val prefs = getSharedPreferences("konor_prefs", MODE_PRIVATE)
        val mode  = prefs.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // Read before super.onCreate, so the window is created in the chosen mode.
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    internal fun updateVpnState(newState: VpnState) {
        // The field changes on the calling thread, while the painting runs on the main thread
        // through runOnUiThread, which runs at once when called from the main thread.
        val oldState = vpnState
        vpnState = newState
        runOnUiThread {
            applyVpnStateUi(newState)
            // The loops and the ping start only on the transition into CONNECTED. Example:
            // CONNECTED to CONNECTED repaints only, and CONNECTED to DISCONNECTING stops both
            // loops.
            if (newState == VpnState.CONNECTED && oldState != VpnState.CONNECTED) {
                startTimer()
                startSpeedMonitor()
                checkServer()
            } else if (newState != VpnState.CONNECTED) {
                stopTimer()
                stopSpeedMonitor()
            }
        }
    }

    /**
     * Замер выбранного сервера после подключения (у «⚡ Автовыбор» — лучший из участников):
     * пинг в строку статуса, нет ответа — «не отвечает» и предложение включить фрагментацию.
     */
    private fun checkServer() {
        // Without a selected server or a decodable config there is nothing to measure, and the
        // method returns.
        val p = MmkvManager.getSelectServer()?.let { MmkvManager.decodeServerConfig(it) } ?: return
        // For a policy group every member is measured, and the best member stands for the group.
        val servers = if (p.configType == EConfigType.POLICYGROUP) CoreConfig.groupMembers(p) else listOf(p)
        lifecycleScope.launch {
            val ms = withContext(Dispatchers.IO) {
                // All pings run in parallel; failed ones return null and are dropped, and the
                // smallest remains. Example: 120, null and 80 give 80, while all null gives null.
                servers.map { async { KonorDiagnostics.tcpPing(it) } }.awaitAll().filterNotNull().minOrNull()
            }
            // The state may have changed during the pings; a stale result is thrown away instead
            // of repainting a screen that is no longer connected.
            if (vpnState != VpnState.CONNECTED) return@launch
            lastLatencyMs = ms
            serversUnreachable = ms == null
            // A repaint with the stored latency shows "Подключено · N мс", or the SNIFF scene if
            // nothing answered.
            applyVpnStateUi(VpnState.CONNECTED)
            // Fragmentation is offered only when no server answered, the device has internet and
            // fragmentation is still off.
            if (ms != null || !hasInternet() || MmkvManager.decodeSettingsBool("pref_fragment_enabled")) return@launch
            // A dialog needs a visible screen, so a backgrounded screen gets a notification
            // instead.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                MaterialAlertDialogBuilder(this@ConsumerMainActivity)
                    .setTitle("Сервер не отвечает")
                    .setMessage("Возможно, провайдер мешает соединению. Фрагментация поможет его обойти.")
                    .setPositiveButton("Включить фрагментацию") { di, which -> showUnreachableDialogAction(this@ConsumerMainActivity, di, which) }
                    .setNegativeButton("Отмена", null)
                    .show()
            } else {
                KonorSuggestNotifier.showFragmentationSuggest(this@ConsumerMainActivity)
            }
        }
    }

    /**
     * Paints the whole screen for one state; checkServer calls it again with CONNECTED once the
     * latency is known.
     */
    private fun applyVpnStateUi(state: VpnState) {
        // connect label
        binding.tvConnectLabel.text = state.labelRu

        // the ping is only shown while connected
        if (state != VpnState.CONNECTED) lastLatencyMs = null
        // Example: while connected with a stored latency of 45, the status reads "Подключено · 45
        // мс"; any other state, or no latency, shows the state's own status text.
        binding.tvStatus.text = lastLatencyMs?.takeIf { state == VpnState.CONNECTED }
            ?.let { "Подключено · $it мс" } ?: state.statusRu

        // status colors
        val colorRes = when (state) {
            VpnState.CONNECTED         -> R.color.konor_connected
            VpnState.ERROR             -> R.color.konor_error
            VpnState.CONNECTING,
            VpnState.DISCONNECTING     -> R.color.konor_connecting
            VpnState.DISCONNECTED      -> R.color.konor_text_secondary
        }
        // The when above lists every VpnState with no else branch, so adding a state requires a
        // colour for it there.
        binding.tvStatus.setTextColor(ContextCompat.getColor(this, colorRes))

        // Clearing the flag here means a new connection never starts in the SNIFF scene.
        if (state != VpnState.CONNECTED) serversUnreachable = false

        renderLeash(state)

        // progress indicator while connecting or disconnecting
        binding.progressConnecting.visibility =
            if (state == VpnState.CONNECTING || state == VpnState.DISCONNECTING)
                android.view.View.VISIBLE else android.view.View.GONE

        // dashboard extras — smooth expand/collapse
        val showExtras = state == VpnState.CONNECTED
        // The transition runs only when the timer's visibility actually has to change, so repeated
        // repaints in one state do not animate.
        if (showExtras != (binding.tvTimer.visibility == android.view.View.VISIBLE)) {
            val t = AutoTransition().apply { setDuration(300L) }
            TransitionManager.beginDelayedTransition(binding.layoutRoot, t)
            binding.tvTimer.visibility     = if (showExtras) android.view.View.VISIBLE else android.view.View.GONE
            binding.layoutSpeed.visibility = if (showExtras) android.view.View.VISIBLE else android.view.View.GONE
        }

        // connect button circle color
        val circle = binding.viewConnectRing
        // The pulse is cleared and started again on every repaint of CONNECTED, and any other
        // state leaves the ring still.
        circle.clearAnimation()
        if (state == VpnState.CONNECTED) {
            val color = ContextCompat.getColor(this, R.color.konor_connected)
            circle.background.setTint(color)
            val anim = AnimationUtils.loadAnimation(this, R.anim.pulse_connected)
            circle.startAnimation(anim)
        } else {
            val color =
                when (state) {
                    VpnState.ERROR      -> ContextCompat.getColor(this, R.color.konor_error)
                    VpnState.CONNECTING -> ContextCompat.getColor(this, R.color.konor_connecting)
                    else                -> ContextCompat.getColor(this, R.color.konor_primary)
                }
            circle.background.setTint(color)
        }

        // Make the connect button non-interactive during transitions
        binding.btnConnect.isClickable = (state == VpnState.CONNECTED || state == VpnState.DISCONNECTED)

        // the world repaints with every state change
        renderWorld()
    }

    /**
     * Both delegate to KonorSession; a value of 0 means no start is recorded, which is what
     * startTimer checks for.
     */
    internal fun getConnectedSince(): Long = KonorSession.connectedSince()
    private fun setConnectedSince(ms: Long) { KonorSession.setConnectedSince(ms) }

    private fun startTimer() {
        // An existing start time is kept, so a timer restarted after a resume shows the full time
        // since connecting.
        if (getConnectedSince() == 0L) setConnectedSince(System.currentTimeMillis())
        // Cancelling first keeps a single timer loop running.
        timerJob?.cancel()
        // repeatOnLifecycle(STARTED): pauses while the app is in the background
        timerJob = lifecycleScope.launch {
            // runTimer is cancelled on STOPPED and relaunched on each return to STARTED.
            repeatOnLifecycle(Lifecycle.State.STARTED) { runTimer(this) }
        }
    }

    private fun stopTimer() {
        // Cancelling the outer job also ends the repeatOnLifecycle block inside it.
        timerJob?.cancel()
        timerJob = null
        binding.tvTimer.visibility = android.view.View.GONE
    }

    private fun startSpeedMonitor() {
        // The process UID goes to SpeedMonitorLoop together with the activity.
        val uid = android.os.Process.myUid()
        speedJob?.cancel()
        // repeatOnLifecycle(STARTED): pauses while the app is in the background
        speedJob = lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { SpeedMonitorLoop(this@ConsumerMainActivity, uid).run(this) }
        }
    }

    private fun stopSpeedMonitor() {
        speedJob?.cancel()
        speedJob = null
        // reset the speed shown on the world view
        binding.worldView.setSpeedBytesPerSec(0)
        binding.layoutSpeed.visibility = android.view.View.GONE
    }

    fun updateAuthState() {
        // Guest mode counts only when the user is not signed in, so a real login always wins.
        val loggedIn = KonorApiClient.isLoggedIn(this)

        val guest = !loggedIn && KonorGuest.isActive(this)

        // A real login replaces any guest session: stop its tunnel and drop its state.
        if (loggedIn && KonorGuest.hasState(this)) {
            // The guest's tunnel is stopped before its state is cleared.
            if (vpnState == VpnState.CONNECTED || vpnState == VpnState.CONNECTING) {
                V2RayServiceManager.stopVService(this)
            }
            KonorGuest.clear(this)
        }

        // Example: signed out with an active guest session shows both login buttons and the
        // connect control, and hides the guest button, the ring, the location card and the buy
        // card.
        binding.btnTelegramLogin.visibility = if (!loggedIn) View.VISIBLE else View.GONE
        binding.btnEmailLogin.visibility = if (!loggedIn) View.VISIBLE else View.GONE
        binding.btnGuest.visibility = if (!loggedIn && !guest) View.VISIBLE else View.GONE
        binding.btnConnect.visibility = if (loggedIn || guest) View.VISIBLE else View.GONE
        binding.viewConnectRing.visibility = if (loggedIn) View.VISIBLE else View.GONE
        binding.cardLocation.visibility = if (loggedIn) View.VISIBLE else View.GONE
        binding.cardBuyOrRenew.visibility = if (loggedIn) View.VISIBLE else View.GONE
        if (loggedIn) {
            applyVpnStateUi(vpnState)
            // With no stored subscription URL the screen starts a network import and offers "buy";
            // with a URL it shows the stored expiry and offers "renew".
            val hasSub = KonorApiClient.getSubscriptionUrl(this) != null
            if (!hasSub) {
                fetchAndImportSubscription()
                binding.btnBuySubscription.text = "Купить подписку"
            } else {
                binding.cardNoSub.visibility = View.GONE
                binding.cardSubInfo.visibility = View.VISIBLE
                updateSelectedServer()
                val expires = KonorApiClient.getExpiresAt(this)
                // formatDate turns the stored ISO date into day.month.year; with no stored expiry
                // the previous text stays.
                if (!expires.isNullOrEmpty()) binding.tvSubExpiry.text = "до ${formatDate(expires)}"
                binding.btnBuySubscription.text = "Продлить подписку"
            }
        } else {
            binding.tvStatus.text = "Войдите для подключения"
            binding.cardNoSub.visibility = View.GONE
            binding.cardSubInfo.visibility = View.GONE
        }
        // Asked on every signed-in update; maybeAskName returns early once the question has been
        // recorded for this account.
        if (loggedIn) maybeAskName()
        renderWorld()
    }

    // Asks for a display name once per account, unless the profile already has one.
    private fun maybeAskName() {
        // The flag is set only after a profile is fetched, so a failed fetch lets the next call
        // try again. It is set before the dialog opens, so "Потом" ends the question for good.
        if (KonorApiClient.wasNameAsked(this)) return
        lifecycleScope.launch {
            val profile = KonorApiClient.fetchProfile(this@ConsumerMainActivity)
                .getOrNull() ?: return@launch
            KonorApiClient.markNameAsked(this@ConsumerMainActivity)
            // A profile that already has a chosen name only needs the scene repainted.
            if (profile.nameChosen) {
                renderWorld()
                return@launch
            }
            withContext(Dispatchers.Main) {
                val suggested = profile.suggestedName.takeIf { it.isNotBlank() }
                    ?: ""
                showNameDialog(suggested)
            }
        }
    }

    fun showNameDialog(suggested: String) {
        // A finishing activity cannot show a dialog, so the request is dropped.
        if (isFinishing) return
        val input = EditText(this).apply {
            hint = "Имя"
            setText(suggested)
            setSelection(text.length)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            // The filter caps input at 32 characters; CAP_WORDS starts each word with a capital
            // letter.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(32))
        }
        // 20 dp in pixels; example: density 3 gives 60 px at the sides and 30 px at the top.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val container = FrameLayout(this).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Как Конору тебя называть?")
            .setMessage("Так Конор будет здороваться с тобой — здесь и в личном кабинете.")
            .setView(container)
            .setPositiveButton("Готово") { _, _ -> submitName(input.text.toString()) }
            .setNegativeButton("Потом", null)
            .show()
    }

    private fun submitName(name: String) {
        // A blank name is dropped without any message.
        if (name.isBlank()) return
        lifecycleScope.launch {
            val r = KonorApiClient.saveProfileName(this@ConsumerMainActivity, name)
            // On success the scene is repainted with the new name; on failure the toast shows the
            // exception message.
            if (r.isSuccess) {
                renderWorld()
            } else {
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        this@ConsumerMainActivity,
                        r.exceptionOrNull()?.message,
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }
    }

    fun updateSelectedServer() {
        try {
            // Falls back when nothing is selected or the selection decodes to a placeholder entry.
            var guid = MmkvManager.getSelectServer()
            if (guid.isNullOrEmpty() || KonorAutoSelect.isPlaceholder(MmkvManager.decodeServerConfig(guid))) {
                // Fall back to the auto-select entry, then to the first real server.
                guid = KonorAutoSelect.autoGuid()
                    ?: MmkvManager.decodeAllServerList()
                        .firstOrNull { !KonorAutoSelect.isPlaceholder(MmkvManager.decodeServerConfig(it)) }
                // The fallback is stored as the new selection; if neither an auto entry nor a real
                // server exists, nothing is stored.
                if (guid != null) MmkvManager.setSelectServer(guid)
            }
            if (!guid.isNullOrEmpty()) {
                val profile = MmkvManager.decodeServerConfig(guid)
                // A profile that cannot be decoded is labelled "Автовыбор", and isAuto decides how
                // KonorServerLabel builds the flag and name.
                val label = KonorServerLabel.of(
                    profile?.remarks ?: "Автовыбор",
                    KonorAutoSelect.isAuto(guid),
                )
                binding.tvLocationFlag.text = label.flag
                binding.tvLocationName.text = label.name
            } else {
                binding.tvLocationName.text = "Нет серверов"
                binding.tvLocationFlag.text = "🌍"
            }
            // The traffic card follows the selection, so it is refreshed on every label update.
            syncTrafficCardForSelectedServer()
        } catch (e: Exception) {
            // Any failure while reading storage leaves a generic prompt and no traffic card.
            binding.tvLocationName.text = "Выберите локацию"
            binding.tvLocationFlag.text = "🌍"
            hideTrafficCard()
        }
    }

    /**
     * Holds the 40-second check started by watchConnecting; each new start cancels the previous
     * one.
     */
    private var connectWatchdog: Job? = null

    /**
     * The last successful subscription fetch, kept only in memory and null until the first one
     * succeeds; the traffic card reads server accesses and limits from it.
     */
    private var latestSubscriptionInfo: KonorApiClient.SubscriptionInfo? = null

    /**
     * Per instance, so the notification permission is asked at most once each time the screen is
     * created.
     */
    private var notificationPermissionRequested = false

    /**
     * Registered as a property initializer, so it exists before the activity starts, as the
     * Activity Result API requires.
     */
    private val requestVpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // On consent the start continues just as when no consent was needed.
            watchConnecting()
            startVpn()
        } else {
            // handleConnectToggle already set CONNECTING, so a refusal must put the state back.
            updateVpnState(VpnState.DISCONNECTED)
        }
    }

    /**
     * The result is ignored; the connection goes ahead whether or not notifications are allowed.
     */
    private val requestNotificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * Resets the bar and text, so a card shown later does not show stale numbers.
     */
    private fun hideTrafficCard() {
        binding.cardTraffic.visibility = View.GONE
        binding.pbTraffic.progress = 0
        binding.tvTrafficInfo.text = ""
    }

    /**
     * A subscription counts as a server access if the latest fetch lists its URL among the
     * accesses, or if its remarks start with either prefix below.
     */
    private fun isServerAccessSubscription(subItem: SubscriptionItem?, subUrl: String?): Boolean {
        if (subItem == null) return false
        if (latestSubscriptionInfo?.serverAccesses?.any { it.subscriptionUrl == subUrl } == true) return true
        val remarks = subItem.remarks.trim()
        return remarks.startsWith("Конор:") || remarks.startsWith("Konor:")
    }

    private fun syncTrafficCardForSelectedServer() {
        // Each check below ends with a hidden card: no selection, a profile with no subscription,
        // a subscription without a URL, or one that is not a server access.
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

        // The limit from the latest fetch is passed as a fallback; 0 is used when the info is
        // missing or lists no matching access.
        val totalBytes = latestSubscriptionInfo?.serverAccesses
            ?.firstOrNull { it.subscriptionUrl == subUrl }
            ?.trafficLimitBytes
            ?: 0L
        fetchAndDisplayTrafficCard(subUrl, totalBytes)
    }

    // ── Location picker ───────────────────────────────────────────

    private fun showLocationPicker() {
        // Locations are chosen on their own screen; onResume refreshes the label on return.
        startActivity(Intent(this, LocationsActivity::class.java))
    }

    // ── VPN connect / disconnect ──────────────────────────────────

    private fun handleConnectToggle() {
        // Only CONNECTED and DISCONNECTED act; taps during CONNECTING, DISCONNECTING or ERROR do
        // nothing.
        when (vpnState) {
            VpnState.CONNECTED -> {
                // The session start is cleared before stopping, so the next connection's timer
                // starts fresh.
                setConnectedSince(0L)
                updateVpnState(VpnState.DISCONNECTING)
                V2RayServiceManager.stopVService(this)
            }
            VpnState.DISCONNECTED -> {
                try {
                    // With no selected server, the location picker opens instead of connecting.
                    val guid = MmkvManager.getSelectServer()
                    if (guid.isNullOrEmpty()) {
                        toast("Выберите сервер")
                        showLocationPicker()
                        return
                    }
                } catch (_: Exception) {
                    // A storage failure while reading the selection stops the start and leaves the
                    // state unchanged.
                    toast("Перезапустите приложение")
                    return
                }
                setConnectedSince(0L)
                // Asked before the start, once per screen instance, on Android 13 and higher.
                ensureNotificationPermission()
                // CONNECTING is set before the consent dialog, so the leash shows progress and the
                // button stops taking taps.
                updateVpnState(VpnState.CONNECTING)
                if (SettingsManager.isVpnMode()) {
                    // prepare returns null once the user has already consented; otherwise the
                    // start continues in the requestVpnPermission callback.
                    val prepareIntent = VpnService.prepare(this)
                    if (prepareIntent != null) {
                        requestVpnPermission.launch(prepareIntent)
                        return
                    }
                }
                // The watchdog is armed before the start so that a start which never reports back
                // is still caught.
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
            notificationPermissionRequested = true
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun startVpn() {
        // The result comes back as a broadcast to vpnStateReceiver, as START_SUCCESS or
        // START_FAILURE.
        V2RayServiceManager.startVService(this)
    }

    // Falls back to DISCONNECTED if the VPN is still not up 40 seconds after connecting started.
    private fun watchConnecting() {
        // Only one watchdog runs, so the 40 seconds always count from the latest start.
        connectWatchdog?.cancel()
        connectWatchdog = lifecycleScope.launch {
            delay(40_000)
            // Any other state means the start already resolved, and nothing is done.
            if (vpnState != VpnState.CONNECTING) return@launch
            val up = withContext(Dispatchers.IO) { V2RayServiceManager.probeVpnUp() }
            // The state is checked again after the probe, because a broadcast may have arrived
            // while it ran.
            if (!up && vpnState == VpnState.CONNECTING) {
                updateVpnState(VpnState.DISCONNECTED)
                toast("VPN не запустился. Нажмите «Подключить» ещё раз")
            }
        }
    }

    private fun startTelegramAuth() {
        // Shown before the request and hidden by whichever polling branch ends the flow.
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
                    // The Telegram app link is tried first; if no app handles it, the web link
                    // opens in a browser.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(tgUrl)))
                    } catch (_: Exception) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_vpn_bot?start=auth_${response.code}")))
                    }
                    // Polling runs while the user confirms in Telegram.
                    startAuthPolling(response.code)
                }
                .onFailure {
                    binding.progressBar.visibility = View.GONE
                    binding.btnTelegramLogin.isEnabled = true
                    // The button is enabled again so the user can retry.
                    toast("Нет интернета или сервер недоступен")
                }
        }
    }

    private var authPollJob: Job? = null

    // Polls for the auth result until it arrives, an error occurs, polling is stopped or MAX_POLLS is reached.
    private fun startAuthPolling(code: String) {
        // Cancelling first keeps a single loop even when polling is started from several places.
        authPollJob?.cancel()
        authPollJob = lifecycleScope.launch {
            var attempts = 0
            // The loop also stops when isPolling is cleared elsewhere; in that case the end branch
            // below shows no toast.
            while (attempts < MAX_POLLS && isPolling) {
                delay(POLL_INTERVAL_MS)
                val result = KonorApiClient.pollAuthResult(code)
                // A value means the login succeeded; a result with neither a value nor an
                // exception counts as pending and the loop goes on.
                result.getOrNull()?.let { auth ->
                    isPolling = false
                    // The auth data is saved before updateAuthState runs, so it sees the user as
                    // signed in.
                    KonorApiClient.saveAuth(this@ConsumerMainActivity, auth.token, auth.telegramId, auth.username)
                    withContext(Dispatchers.Main) {
                        binding.btnTelegramLogin.isEnabled = true
                        Toast.makeText(
                            this@ConsumerMainActivity,
                            getString(R.string.toast_logged_in, auth.username.ifEmpty { auth.telegramId.toString() }),
                            Toast.LENGTH_SHORT
                        ).show()
                        // The signed-in screen; with no subscription URL yet it starts the import.
                        updateAuthState()
                    }
                    return@launch
                } ?: result.exceptionOrNull()?.let {
                    isPolling = false
                    withContext(Dispatchers.Main) {
                        binding.progressBar.visibility = View.GONE
                        binding.btnTelegramLogin.isEnabled = true
                        Toast.makeText(
                            this@ConsumerMainActivity,
                            getString(R.string.toast_login_failed),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return@launch
                }

                attempts++
            }

            // Reached when attempts run out or polling was stopped; only running out shows the
            // expired-login toast.
            isPolling = false
            withContext(Dispatchers.Main) {
                binding.progressBar.visibility = View.GONE
                binding.btnTelegramLogin.isEnabled = true
                if (attempts >= MAX_POLLS) {
                    Toast.makeText(
                        this@ConsumerMainActivity,
                        getString(R.string.toast_login_expired),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun fetchAndImportSubscription() {
        // Hidden again in each of the three branches below.
        binding.progressBar.isVisible = true
        lifecycleScope.launch {
            val result = KonorApiClient.fetchSubscription(this@ConsumerMainActivity)
            result.getOrNull()?.let { info ->
                latestSubscriptionInfo = info
                // The targets are the main subscription URL plus each server access, with
                // duplicate URLs removed.
                val targets = subscriptionTargets(info)
                if (info.hasSubscription && targets.isNotEmpty()) {
                    // Runs on IO under syncMutex and returns the count passed to the toast along
                    // with the number of targets.
                    val imported = syncSubscriptionTargets(targets)
                    withContext(Dispatchers.Main) {
                        binding.progressBar.isVisible = false
                        Toast.makeText(
                            this@ConsumerMainActivity,
                            getString(R.string.toast_subscription_imported, imported, targets.size),
                            Toast.LENGTH_SHORT
                        ).show()
                        // The first target is the main subscription when it exists, because
                        // subscriptionTargets adds it first.
                        applySubscriptionTarget(targets.first(), silent = true, imported)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        binding.progressBar.isVisible = false
                        Toast.makeText(
                            this@ConsumerMainActivity,
                            getString(
                                if (info.hasSubscription) R.string.toast_subscription_empty
                                else R.string.toast_no_subscription
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } ?: result.exceptionOrNull()?.let { error ->
                withContext(Dispatchers.Main) {
                    // The exception's message is shown as is, with a generic text only when it has
                    // none.
                    binding.progressBar.isVisible = false
                    Toast.makeText(
                        this@ConsumerMainActivity,
                        error.message ?: getString(R.string.toast_subscription_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun refreshSubscription(silent: Boolean) {
        // Both are disabled or shown here; RefreshSubscriptionDone runs after either branch below.
        binding.btnRefreshSub.isEnabled = false
        binding.progressBar.visibility = View.VISIBLE

        lifecycleScope.launch {
            val result = KonorApiClient.fetchSubscription(this@ConsumerMainActivity)

            result.onSuccess { sub ->
                latestSubscriptionInfo = sub
                val targets = subscriptionTargets(sub)
                // When there is a subscription but no usable URL, nothing is shown and nothing is
                // synced.
                if (!sub.hasSubscription || targets.isEmpty()) {
                    if (!sub.hasSubscription) {
                        withContext(Dispatchers.Main) { showNoSubscription(sub) }
                    }
                    return@onSuccess
                }

                // The same guarded sync as the first import, so the two never write storage at the
                // same time.
                val nodeCount = syncSubscriptionTargets(targets)
                val firstTarget = targets.first()
                withContext(Dispatchers.Main) {
                    applySubscriptionTarget(firstTarget, silent, nodeCount)
                }
            }

            result.onFailure { err ->
                Log.d("KonorSub", "refreshSubscription failed: ${err.message}")
                // Without a fresh fetch, the stored subscriptions are refreshed from their own
                // URLs so the server list can still be updated.
                val nodeCount = refreshCachedKonorSubscriptions()
                // Expired or rejected tokens are reported as an auth problem
                val isAuth =
                    err.message?.contains("expired", ignoreCase = true) == true ||
                    err.message?.contains("401") == true ||
                    err.message?.contains("Invalid token", ignoreCase = true) == true ||
                    err.message == "not_authenticated"
                withContext(Dispatchers.Main) {
                    showSubscriptionResult(nodeCount, silent, isAuth)
                    // fetchSubscription has ended the session: the screen shows signed out
                    if (isAuth) updateAuthState()
                }
            }

            withContext(Dispatchers.Main) {
                // Runs on the main thread after success or failure alike.
                RefreshSubscriptionDone(this@ConsumerMainActivity)()
            }
        }
    }

    /**
     * Sums the node counts returned by each update; any failure gives 0 instead of an exception.
     */
    private suspend fun refreshCachedKonorSubscriptions(): Int = withContext(Dispatchers.IO) {
        try {
            var nodeCount = 0
            // Only subscriptions that isManagedKonorSubscription accepts are updated; others the
            // user added are left alone.
            MmkvManager.decodeSubscriptions()
                .filter { isManagedKonorSubscription(it.subscription) }
                .forEach { cache ->
                    nodeCount += AngConfigManager.updateConfigViaSub(cache)
                }
            // Re-checks the auto-select entry after the lists change; its changed-selection result
            // is not used here.
            ensureAutoSelectLocally()
            nodeCount
        } catch (e: Exception) {
            Log.w("KonorSub", "cached subscription refresh failed", e)
            0
        }
    }

    private fun ensureAutoSelectLocally(): Boolean {
        // Kept to tell the caller whether KonorAutoSelect.ensure changed the selection.
        val previous = MmkvManager.getSelectServer()
        val subUrl = KonorApiClient.getSubscriptionUrl(this)
        val subs = MmkvManager.decodeSubscriptions()
        // Prefer the saved subscription URL, then fall back to the subscription named by remarks
        val target = (if (!subUrl.isNullOrBlank()) {
            // A stored URL that no longer matches any subscription falls through to the match by
            // remarks.
            subs.firstOrNull { it.subscription.url == subUrl }
        } else null) ?: subs.firstOrNull {
            // No match at all means there is nothing to auto-select from, and the method returns
            // false.
            it.subscription.remarks == "Конор" || it.subscription.remarks == "KonorVPN"
        } ?: return false

        KonorAutoSelect.ensure(target.guid)
        // true tells onResume to restart a running tunnel on the new server.
        return MmkvManager.getSelectServer() != previous
    }

    private fun subscriptionTargets(
        sub: KonorApiClient.SubscriptionInfo
    ): List<SubscriptionTarget> {
        // The main subscription goes first so that callers using targets.first() get it when it
        // exists.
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
            // Name falls back to the code, then to "Сервер". Example: an access with a blank name
            // and code "de1" gets remarks "Конор: de1".
            val serverName = access.name.ifBlank { access.code.ifBlank { "Сервер" } }
            targets += SubscriptionTarget(
                remarks = "Конор: $serverName",
                url = accessUrl,
                expiresAt = access.expiresAt
            )
        }
        // distinctBy keeps the first entry for each URL, so an access sharing the main URL is
        // dropped and the main remarks stay.
        return targets.distinctBy { it.url }
    }

    /**
     * Matches exact remarks or the "Конор:" prefix used for per-server targets; "Konor:" is not
     * included here.
     */
    internal fun isManagedKonorSubscription(item: SubscriptionItem): Boolean =
        item.remarks == "Конор" ||
            item.remarks == "KonorVPN" ||
            item.remarks.startsWith("Конор:")

    private suspend fun syncSubscriptionTargets(targets: List<SubscriptionTarget>): Int = withContext(Dispatchers.IO) {
        // syncMutex lives in the companion object, so syncs are serialized across every instance
        // of the activity.
        syncMutex.withLock { syncTargetsToStorage(targets) }
    }

    private fun importSubscription(url: String, remarks: String = "Конор") {
        // The URL is saved before anything else, so getSubscriptionUrl sees it even if the import
        // fails.
        KonorApiClient.saveSubscriptionUrl(this, url)

        val existing = MmkvManager.decodeSubscriptions().firstOrNull {
            it.subscription.url == url
        }
        if (existing != null) {
            // The remarks of the current selection are taken before the update, so
            // importSubscriptionUpdate can use them.
            val previousSelected = MmkvManager.decodeServerConfig(MmkvManager.getSelectServer().orEmpty())
            val previousRemarks = previousSelected?.remarks
            lifecycleScope.launch(Dispatchers.IO) {
                importSubscriptionUpdate(existing, previousRemarks)
            }
            return
        }

        // Before a new subscription is added, any managed subscription with a different URL is
        // removed.
        MmkvManager.decodeSubscriptions()
            .filter { isManagedKonorSubscription(it.subscription) && it.subscription.url != url }
            .forEach { MmkvManager.removeSubscription(it.guid) }

        // A new random UUID is used as the storage key of the subscription.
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
        lifecycleScope.launch(Dispatchers.IO) { importSubscriptionAdded(subId) }
    }

    private fun fetchAndDisplayTrafficCard(subUrl: String, fallbackTotalBytes: Long) {
        // Loads in lifecycleScope, so the work is dropped if the screen is destroyed.
        lifecycleScope.launch {
            loadTrafficCard(subUrl, fallbackTotalBytes)
        }
    }

    fun showNoSubscriptionUi(serverMessage: String?) {
        // The widget is told there is no subscription before the screen changes.
        KonorWidgetAccount.onSubscriptionChecked(this, false)
        val hardExpiresAt = KonorApiClient.getExpiresAt(this)
        // Any stored expiry date counts as expired here, because this UI is shown only when there
        // is no active subscription.
        val isExpired = !hardExpiresAt.isNullOrBlank()
        val showConnectedControls = vpnState == VpnState.CONNECTED || vpnState == VpnState.CONNECTING
        binding.cardNoSub.visibility = View.VISIBLE
        // A server message that mentions Telegram is replaced with the generic text; any other
        // non-blank message is shown as is.
        binding.tvNoSubMessage.text = when {
            isExpired -> "Подписка закончилась. Продлите её, чтобы снова подключаться."
            serverMessage.isNullOrBlank() -> "Нет активной подписки. Оформите её ниже."
            serverMessage.contains("Telegram", ignoreCase = true) -> "Нет активной подписки. Оформите её ниже."
            else -> serverMessage
        }
        // The connect controls stay visible while a tunnel is up or starting, so the user can
        // still stop it.
        binding.btnConnect.visibility = if (showConnectedControls) View.VISIBLE else View.GONE
        binding.viewConnectRing.visibility = if (showConnectedControls) View.VISIBLE else View.GONE
        binding.cardLocation.visibility = View.GONE
        binding.cardSubInfo.visibility = View.GONE
        binding.cardBuyOrRenew.visibility = View.VISIBLE
        binding.btnBuySubscription.text = if (isExpired) "Продлить подписку" else "Купить подписку"
        renderWorld()
    }

    fun showConnectedUi() {
        // The widget is told the subscription is active.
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
            // The multiprocess WorkManager API is used for the periodic subscription update.
            val wm = androidx.work.multiprocess.RemoteWorkManager.getInstance(application)
            val alreadyInit = MmkvManager.decodeSettingsBool("konor_sub_work_6h_v1", false)
            // 360 minutes gives a six-hour period; the first run waits 30 minutes and needs a
            // connected network.
            val request = androidx.work.PeriodicWorkRequest.Builder(
                com.belvetec.ang.handler.SubscriptionUpdater.UpdateTask::class.java,
                360, TimeUnit.MINUTES
            ).setConstraints(
                androidx.work.Constraints.Builder()
                    .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                    .build()
            ).setInitialDelay(30, TimeUnit.MINUTES).build()
            // The first call uses UPDATE, which replaces any schedule already enqueued; later
            // calls use KEEP so the schedule is not reset.
            wm.enqueueUniquePeriodicWork(
                "subscription_updater",
                if (alreadyInit) androidx.work.ExistingPeriodicWorkPolicy.KEEP
                else androidx.work.ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
            // The flag and the interval are written after the enqueue; any failure is logged and
            // the old settings stay.
            MmkvManager.encodeSettings("konor_sub_work_6h_v1", true)
            MmkvManager.encodeSettings("pref_auto_update_interval", "360")
            MmkvManager.encodeSettings("pref_auto_update_subscription", true)
        } catch (e: Exception) {
            android.util.Log.w("Konor", "Failed to schedule auto-update: ${e.message}")
        }
    }

    private fun checkForUpdate() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Waits 3 seconds so startup work goes first.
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
                // No body, a non-success response or missing version or link fields each end the
                // check quietly.
                val json = resp.body?.string() ?: return@launch
                val data = org.json.JSONObject(json)
                val serverVersion = data.optString("version_name", "")
                val downloadUrl = data.optString("download_url", "")
                val changelog = data.optString("changelog", "")
                val sha256 = data.optString("sha256", "").takeIf { it.isNotBlank() }
                if (serverVersion.isEmpty() || downloadUrl.isEmpty()) return@launch
                // The same version string as the running build is skipped before any parsing.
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
                // A version the user put off with "Позже" is not offered again.
                if (skipped == serverVersion) return@launch
                // Force-update флаг с сервера.
                val required = data.optBoolean("required", false)
                withContext(Dispatchers.Main) {
                    showUpdateDialog(serverVersion, changelog, downloadUrl, required, sha256)
                }
            } catch (e: Exception) {
                // Network and parse errors are only logged; the user sees nothing.
                android.util.Log.w("Konor", "Update check failed: ${e.message}")
            }
        }
    }

    fun showUpdateDialog(version: String, changelog: String, url: String, required: Boolean = false, sha256: String? = null) {
        // "Обновить" clears the skipped version before the download starts.
        val builder = com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle("Доступно обновление v$version")
            .setMessage(changelog.ifEmpty { "Рекомендуем обновить приложение." })
            .setPositiveButton("Обновить") { _, _ ->
                MmkvManager.encodeSettings("update_skipped_version", null as String?)
                KonorUpdater.downloadAndInstall(this, url, version, sha256)
            }
        // A required update cannot be dismissed and has no "Позже" button.
        if (required) {
            builder.setCancelable(false)
        } else {
            // "Позже" records this version, so checkForUpdate stays silent until a newer one
            // appears.
            builder.setNegativeButton("Позже") { _, _ ->
                MmkvManager.encodeSettings("update_skipped_version", version)
            }
        }
        builder.show()
    }

    private fun handleDeepLink(intent: Intent?) {
        // Only links with the app's own scheme are handled; hosts other than "auth" and "sub" are
        // ignored.
        val data = intent?.data ?: return
        if (data.scheme != "konorvpn") return
        when (data.host) {
            "auth" -> updateAuthState()
            "sub" -> {
                // The url parameter is decoded before validation; a decoding error and a failed
                // check both give the same toast.
                val raw = data.getQueryParameter("url") ?: return
                val url = try {
                    URLDecoder.decode(raw, "UTF-8")
                } catch (e: Exception) {
                    toast("Неверная ссылка")
                    return
                }
                if (!isValidSubscriptionUrl(url)) {
                    toast("Неверная ссылка")
                    return
                }
                importSubscription(url)
            }
        }
    }

    // Подписку принимаем только по https и только с наших доменов или их поддоменов.
    private fun isValidSubscriptionUrl(url: String): Boolean {
        // The length cap comes before parsing; a URI that fails to parse returns false.
        if (url.length > 4096) return false
        return try {
            val uri = URI(url)
            // Only https with a host that is one of two allowed domains, or a subdomain of one, is
            // accepted.
            if (uri.scheme != "https") return false
            val host = uri.host ?: return false
            // The contains check rejects hosts where an allowed domain is followed by another dot,
            // so a name that only begins with an allowed domain is refused.
            host == "primary-host.example" ||
                    (host.endsWith(".primary-host.example") && !host.contains("primary-host.example.")) ||
                    host == "backup-host.example" ||
                    (host.endsWith(".backup-host.example") && !host.contains("backup-host.example."))
        } catch (e: Exception) {
            false
        }
    }

    // Сначала пробуем открыть бота в приложении Telegram, иначе — через t.me в браузере.
    private fun openTelegramBot(botUsername: String, start: String? = null) {
        // The start parameter is added to both forms only when given.
        val tgUri = if (start != null) "tg://resolve?domain=$botUsername&start=$start"
        else "tg://resolve?domain=$botUsername"
        val webUri = if (start != null) "https://t.me/$botUsername?start=$start"
        else "https://t.me/$botUsername"
        try {
            // The app link is tried first, and the web link runs only if it throws.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(tgUri)))
        } catch (e: Exception) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUri)))
        }
    }

    /**
     * Рисует сцену с псом, заголовок и подпись, чип срока подписки и цвета под текущее состояние.
     */
    fun renderWorld() {
        // This can be called before onCreate has created the binding; the guard makes it a no-op
        // then.
        if (!::binding.isInitialized) return
        val b = binding
        val authed = KonorApiClient.isLoggedIn(this)
        val expiresAt = KonorApiClient.getExpiresAt(this)
        val noExpiryStored = expiresAt.isNullOrBlank()
        // Whether there is "no subscription" is read from the no-sub card's visibility, so callers
        // set that card before calling this.
        val completelyNoSub = b.cardNoSub.isVisible
        val state = vpnState

        // Гостевой таймер кончился → завершаем гостевой доступ.
        if (!authed && KonorGuest.hasState(this) && !KonorGuest.isActive(this)) {
            // endGuest calls updateAuthState, which repaints the world with the guest state
            // cleared, so this pass stops here.
            endGuest("Гостевой доступ закончился. Войдите, чтобы продолжить.")
            return
        }

        // Гостевая сессия: не залогинен, но гостевой таймер ещё идёт.
        val isGuestTrial = !authed && KonorGuest.isActive(this)
        val guestLeft = "осталось ${KonorGuest.minutesLeft(this)} мин"

        // The first matching branch wins. Example: signed in, no-sub card visible, state CONNECTED
        // skips the no-subscription scene and shows the connected one.
        val w: WorldUi = when {
            // Гость подключён.
            isGuestTrial && state == VpnState.CONNECTED -> WorldUi(KonorWorldView.Mode.RUN,
                "Гостевой доступ", "Только Telegram и браузер · $guestLeft", null)
            // Гость: запуск → «открываем Telegram» (рассвет).
            isGuestTrial && state == VpnState.CONNECTING -> WorldUi(KonorWorldView.Mode.DAWN,
                "Открываем Telegram", "Гостевой доступ на 30 минут", "Погнали!")
            // Гость: готов к запуску.
            isGuestTrial -> WorldUi(KonorWorldView.Mode.SIT,
                "Гостевой доступ готов", "Включите VPN, потом «Войти через Telegram» · $guestLeft", "Гулять?")
            !authed -> WorldUi(KonorWorldView.Mode.SIT,
                "Привет! Я Конор", "Войдите, чтобы включить VPN", "Погуляем?")
            completelyNoSub && state != VpnState.CONNECTED && state != VpnState.CONNECTING -> WorldUi(KonorWorldView.Mode.SLEEP,
                if (!noExpiryStored) "Подписка закончилась" else "Нет подписки",
                if (!noExpiryStored) "Продлите её, чтобы снова включить VPN" else "Оформите её, чтобы включить VPN", null)
            state == VpnState.CONNECTING -> WorldUi(KonorWorldView.Mode.DAWN,
                "Подключаемся", "Выбираем самый быстрый сервер…", "Погнали!")
            state == VpnState.CONNECTED && serversUnreachable -> WorldUi(KonorWorldView.Mode.SNIFF,
                "Переключаем сервер", "Сервер не отвечает — пробуем другие", "Нюх-нюх…")
            state == VpnState.CONNECTED -> {
                val ms = lastLatencyMs
                val ping = ms?.let { " · $it мс" }.orEmpty()
                // The subtitle copies the timer's current text, so it is as fresh as the last
                // timer tick.
                WorldUi(KonorWorldView.Mode.RUN, "VPN включён", "Защищено · ${b.tvTimer.text}$ping", null)
            }
            state == VpnState.DISCONNECTING -> WorldUi(KonorWorldView.Mode.SIT,
                "Отключаем VPN", "Секунду…", null)
            state == VpnState.ERROR -> WorldUi(KonorWorldView.Mode.SIT,
                "Не вышло подключиться", "Попробуйте ещё раз или выберите другой сервер", "Ещё разок?")
            else -> {
                val name = KonorApiClient.getProfileName(this).trim()
                val subtitle = if (name.isNotEmpty()) "$name, включаем VPN?" else "VPN выключен"
                WorldUi(KonorWorldView.Mode.SIT, subtitle,
                    "Потяните поводок, чтобы включить VPN", "Гулять?")
            }
        }

        b.worldView.apply {
            setMode(w.mode)
            setBubble(w.bubble)
            contentDescription = w.title
        }
        b.tvWorldTitle.text = w.title
        // Подпись у кнопки обновляем только при подключённом VPN.
        if (state == VpnState.CONNECTED) {
            // While connected the label shows the timer text and is refreshed here; in other
            // states renderLeash sets it.
            b.tvConnectLabel.text = leashLabel(state)
        }
        b.tvWorldSub.text = w.sub

        // На светлом небе (RUN, SNIFF) — тёмный текст и иконки, иначе светлые.
        val onLight = w.mode == KonorWorldView.Mode.RUN || w.mode == KonorWorldView.Mode.SNIFF
        val ink = Color.parseColor(if (onLight) "#0B1B33" else "#FFFFFF")
        val inkSub = Color.parseColor(if (onLight) "#173456" else "#B9BEE0")
        val iconTint = Color.parseColor(if (onLight) "#0B1B33" else "#D9DCF2")
        b.tvBrand.setTextColor(ink)
        b.tvWorldTitle.setTextColor(ink)
        b.tvWorldSub.setTextColor(inkSub)
        val iconInk = android.content.res.ColorStateList.valueOf(iconTint)
        listOf(b.btnSettings, b.btnInstruction).forEach { it.setTextColor(iconInk); it.compoundDrawableTintList = iconInk }

        // Карточка «Купить / Продлить»: нет подписки или осталось не больше 5 дней.
        b.cardBuyOrRenew.isVisible = authed && (completelyNoSub || (daysLeft(expiresAt) ?: 99) <= 5)
        // Чип срока подписки.
        b.tvWorldChip.isVisible = authed && (completelyNoSub || !noExpiryStored)
        // Expired means no subscription while an expiry date is still stored. Likewise, the buy
        // card above treats an unreadable date as 99 days (hidden), while 4 days left shows it.
        val expired = completelyNoSub && !noExpiryStored
        // Over 3650 days reads as unlimited; an unreadable date counts as 0 days and falls through
        // to the formatted date.
        b.tvWorldChip.text = when {
            expired -> "подписка истекла"
            !noExpiryStored && (daysLeft(expiresAt) ?: 0) > 3650 -> "бессрочно"
            // expiresAt is non-null here because noExpiryStored is false.
            !noExpiryStored -> "до ${formatDateHuman(expiresAt!!)}"
            else -> "нет подписки"
        }
        // The no-subscription colours come first, so they win over the light-sky colours.
        val (bg, fg) = when {
            expired || (completelyNoSub && noExpiryStored) -> "#3A1620" to "#FFB3BE"
            onLight -> "#FFFFFF" to "#0B1B33"
            else -> "#1B2350" to "#D9DCF2"
        }
        b.tvWorldChip.backgroundTintList = android.content.res.ColorStateList.valueOf(Color.parseColor(bg))
        b.tvWorldChip.setTextColor(Color.parseColor(fg))
        // Status bar следует цвету неба сцены.
        window.statusBarColor = b.worldView.targetSkyColor
        // Dark status bar icons are used over the light sky scenes, light ones otherwise.
        WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = onLight
    }

    /** Re-entrancy guard for [endGuest]. */
    private var endingGuest = false

    /** Last committed knob position as a state fraction (0 = parked … 1 = leashed). */
    private var leashFrac = -1f

    private fun startGuest() {
        // The button stays disabled until the finally block, so a second tap cannot start another
        // guest session.
        binding.progressBar.visibility = View.VISIBLE
        binding.btnGuest.isEnabled = false
        lifecycleScope.launch {
            try {
                // A GuestError shows its own message; any other exception shows the generic
                // guest-unavailable text.
                KonorGuest.start(this@ConsumerMainActivity)
                toast("Гостевой доступ на 30 минут: работают только Telegram и браузер")
                updateAuthState()
                // Connects at once only if nothing is running or starting.
                if (vpnState == VpnState.DISCONNECTED) {
                    handleConnectToggle()
                }
            } catch (e: KonorGuest.GuestError) {
                toast(e.message ?: "Гостевой доступ сейчас недоступен")
            } catch (e: Exception) {
                toast("Гостевой доступ сейчас недоступен. Войдите по почте.")
            } finally {
                binding.progressBar.visibility = View.GONE
                binding.btnGuest.isEnabled = true
            }
        }
    }

    private fun endGuest(message: String) {
        // endGuest is re-entered through updateAuthState and renderWorld; the flag makes any
        // nested call return at once.
        if (endingGuest) return
        endingGuest = true
        if (vpnState == VpnState.CONNECTED || vpnState == VpnState.CONNECTING) {
            // A running or starting tunnel is stopped before the guest state is cleared.
            V2RayServiceManager.stopVService(this)
        }
        KonorGuest.clear(this)
        toast(message)
        updateAuthState()
        endingGuest = false
    }

    /**
     * Paint the leash for a state: fill, paw, label and knob position.
     */
    private fun renderLeash(state: VpnState) {
        // The fill follows the same state grouping as the knob target below.
        val fill = when (state) {
            VpnState.CONNECTED -> "#1E4D33"
            VpnState.ERROR -> "#4A1F2A"
            VpnState.CONNECTING, VpnState.DISCONNECTING -> "#2B2F5A"
            else -> "#1A2147"
        }
        binding.btnConnect.backgroundTintList = ColorStateList.valueOf(Color.parseColor(fill))
        binding.ivConnectIcon.setImageResource(R.drawable.ic_paw_24dp)
        binding.btnConnect.contentDescription =
            if (state == VpnState.CONNECTED) "Отключить" else "Подключить"

        // Fractions of the knob travel: 0 parked at the left, 0.5 mid-way during a transition, 1
        // at the right when connected.
        val target = when (state) {
            VpnState.CONNECTED -> 1f
            VpnState.CONNECTING, VpnState.DISCONNECTING -> 0.5f
            else -> 0f
        }
        // Keep the label clear of the edge the paw occupies.
        val labelPad: Pair<Int, Int> = when (state) {
            // The wide padding sits on the side the paw occupies: the right when connected, the
            // left when parked.
            VpnState.CONNECTED -> dp(12) to dp(60)
            VpnState.CONNECTING, VpnState.DISCONNECTING -> dp(12) to dp(12)
            // DISCONNECTED and ERROR both have the paw parked at the left.
            else -> dp(60) to dp(12)
        }
        binding.tvConnectLabel.apply {
            setPadding(labelPad.first, 0, labelPad.second, 0)
            setTextColor(
                Color.parseColor(
                    when (state) {
                        VpnState.CONNECTED -> "#BFF3D0"
                        VpnState.ERROR -> "#FFB3BE"
                        else -> "#C9CEEA"
                    }
                )
            )
            text = leashLabel(state)
            // The label is hidden while the knob sits mid-way, because the paw would cover it.
            alpha = if (target != 0.5f) 1f else 0f // hidden while the paw is mid-way
        }

        // A repaint in the same position does not animate again.
        if (target == leashFrac) return
        leashFrac = target
        // Posted so the animation runs after layout, when the leash and knob widths are known.
        binding.btnConnect.post { animateKnob(target) }
    }

    /** The label shown on the leash for a state — see [renderLeash]. */
    private fun leashLabel(state: VpnState): String = when (state) {
        // Every state is listed, with no else branch.
        VpnState.DISCONNECTED -> "Включить VPN  →"
        VpnState.ERROR -> "Ещё раз  →"
        VpnState.CONNECTING -> "Подключаемся…"
        VpnState.CONNECTED -> "Подключено  " + binding.tvTimer.text
        VpnState.DISCONNECTING -> "Отключаемся…"
    }

    /** How far the knob may travel: parked at the left edge, to the right edge when on. */
    private fun knobTravel(): Float {
        // Example: a 300 px leash, a 60 px knob and density 2 give 300 − 60 − 20 = 220 px; before
        // layout, widths of 0 give 0.
        val width = binding.btnConnect.width
        return (width - binding.leashKnob.width - dp(10)).toFloat().coerceAtLeast(0f)
    }

    private fun animateKnob(frac: Float) {
        // OvershootInterpolator lets the knob pass its target slightly and settle back.
        binding.leashKnob.animate()
            .translationX(knobTravel() * frac)
            .setDuration(480)
            .setInterpolator(OvershootInterpolator(1.3f))
            .start()
    }

    /**
     * Drag the knob along the leash: it follows the finger, and on release it toggles the
     * connection past 60% (below 40% when leaving the connected side), otherwise it
     * springs back.
     */
    private fun setupLeashDrag() {
        // Movement below the system touch slop is a tap, not a drag.
        val touchSlop = ViewConfiguration.get(this).scaledTouchSlop
        var downX = 0f
        var startTranslation = 0f
        var dragging = false
        binding.btnConnect.setOnTouchListener { v, event ->
            val knob = binding.leashKnob
            // At least 1, so the fraction computed on release never divides by zero.
            val travel = knobTravel().coerceAtLeast(1f)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    startTranslation = knob.translationX
                    dragging = false
                    // A running knob animation is stopped so the knob stays under the finger.
                    knob.animate().cancel()
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = event.x - downX
                    val horizontal = Math.abs(dx) > touchSlop
                    // A drag can start only while the button is clickable, which applyVpnStateUi
                    // allows in CONNECTED and DISCONNECTED alone.
                    if (!dragging && horizontal && v.isClickable) dragging = true
                    if (dragging) {
                        // The knob is kept within the leash, between 0 and the full travel.
                        knob.translationX = (startTranslation + dx).coerceIn(0f, travel)
                    }
                    true
                }

                MotionEvent.ACTION_UP -> {
                    if (!dragging) {
                        v.performClick() // a plain tap goes through the regular click
                        return@setOnTouchListener true
                    }
                    val frac = knob.translationX / travel
                    // Example: disconnected, 220 px travel, knob at 150 px gives about 0.68, above
                    // 0.6, so it connects; connected with the knob at 100 px gives about 0.45, not
                    // below 0.4, so it springs back.
                    val commit = if (vpnState == VpnState.DISCONNECTED) frac > 0.6f else frac < 0.4f
                    // leashFrac is -1 before the first paint, so it is clamped to 0. After a
                    // committed toggle the knob stays where it was released until renderLeash
                    // animates it.
                    if (commit) handleConnectToggle() else animateKnob(leashFrac.coerceAtLeast(0f))
                    true
                }

                MotionEvent.ACTION_CANCEL -> {
                    // A cancelled gesture always returns the knob to its last painted position.
                    animateKnob(leashFrac.coerceAtLeast(0f))
                    true
                }

                else -> false
            }
        }
    }

    /** Place the world's ground line above the bottom stack. */
    private fun placeWorldGround() {
        val world = binding.worldView
        // Before layout there is nothing to measure.
        if (world.width == 0 || world.height == 0) return
        // The scale is measured against a 390×844 frame. Example: a 780×1688 view gives s = 2, so
        // the ground sits 268 px above the top of the bottom stack.
        val s = minOf(world.width / 390f, world.height / 844f)
        // Ground in the world view's own coordinates.
        world.groundY = binding.bottomStack.top - world.top - s * 134f
        // Re-seat the knob at its logical position.
        if (leashFrac >= 0f) binding.leashKnob.translationX = knobTravel() * leashFrac
    }

    fun updateTodayTraffic() {
        // Today's figures are recorded and then shown as walking text.
        val metrics = KonorWalks.updateToday(this)
        KonorWalks.recordToday(this, metrics)
        binding.tvTodayValue.text = KonorWalks.walkText(metrics)
    }

    /** Дней до истечения (по ISO-дате), null — если не распарсить. */
    private fun daysLeft(iso: String?): Int? {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // Only the date part before "T" is parsed. Integer division truncates toward zero, so
            // less than a day left gives 0 and past dates give negative numbers; a null or
            // unreadable date gives null.
            val d = sdf.parse(iso!!.split("T")[0])!!
            ((d.time - System.currentTimeMillis()) / 86_400_000L).toInt()
        } catch (_: Exception) { null }
    }

    /** "23 мая" (с годом, если не текущий). */
    private fun formatDateHuman(iso: String): String {
        return try {
            // The result has the day with no leading zero, the month name in genitive case, and
            // the year only when it is not the current year.
            val p = iso.split("T")[0].split("-")  // y, m, d
            val months = listOf("января","февраля","марта","апреля","мая","июня",
                "июля","августа","сентября","октября","ноября","декабря")
            val year = Calendar.getInstance().get(Calendar.YEAR)
            // A date that fails to parse here falls back to formatDate.
            val suffix = if (p[0].toInt() != year) " ${p[0]}" else ""
            "${p[2].toInt()} ${months[p[1].toInt() - 1]}$suffix"
        } catch (_: Exception) { formatDate(iso) }
    }

    /**
     * Truncates toward zero; example: 12 dp at density 2.625 gives 31 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * One row of the scene table in renderWorld.
     */
    private data class WorldUi(val mode: KonorWorldView.Mode, val title: String, val sub: String,
                               val bubble: String?)

    /**
     * remarks becomes the stored subscription name, which isManagedKonorSubscription later matches
     * on.
     */
    internal data class SubscriptionTarget(
        val remarks: String,
        val url: String,
        val expiresAt: String?,
    )

    internal fun formatDate(iso: String): String {
        return try {
            // Rearranges an ISO date into day.month.year; input without two dashes makes the index
            // fail, and the original string is returned.
            val p = iso.split("T")[0].split("-")
            "${p[2]}.${p[1]}.${p[0]}"
        } catch (_: Exception) { iso }
    }
}
