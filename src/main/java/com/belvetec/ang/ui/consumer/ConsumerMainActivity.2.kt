package com.belvetec.ang.ui.consumer

import android.content.Intent
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityConsumerMainBinding
import com.belvetec.ang.extension.toast
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ConsumerMainActivity : AppCompatActivity() {

    /**
     * This lives in the companion rather than the instance, so it survives the activity being
     * recreated, for example by a theme change.
     */
    companion object {
        // last measured ping, shown on the status line while connected
        private var lastLatencyMs: Long? = null
    }

    private lateinit var binding: ActivityConsumerMainBinding

    private var serversUnreachable = false

    private var timerJob: Job? = null
    private var speedJob:  Job? = null

    private fun showThemePicker() {
        val prefs   = getSharedPreferences("konor_prefs", MODE_PRIVATE)
        val current = prefs.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

        val options   = arrayOf("Тёмная", "Светлая", "Как в системе")
        val modes     = intArrayOf(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // A stored mode that is not one of the three gives indexOf -1, which is raised to 0, so
        // the dialog preselects the dark option.
        var selected  = modes.indexOf(current).coerceAtLeast(0)

        MaterialAlertDialogBuilder(this)
            .setTitle("Выберите тему")
            .setSingleChoiceItems(options, selected) { _, i -> selected = i }
            .setPositiveButton("OK") { _, _ ->
                prefs.edit().putInt("theme_mode", modes[selected]).apply()
                // The mode is saved first so applyThemeFromPrefs restores it on the next start;
                // setDefaultNightMode recreates running activities when the mode differs.
                AppCompatDelegate.setDefaultNightMode(modes[selected])
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // Kill Switch: stores the preference and opens the system VPN settings.
    private fun showKillSwitchDialog() {
        val prefs   = getSharedPreferences("konor_prefs", MODE_PRIVATE)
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
                // The flipped value is stored before the settings screen is tried, so it stays
                // saved even if that screen cannot be opened.
                prefs.edit().putBoolean("kill_switch", newState).apply()

                toast(if (newState) "Kill Switch включён" else "Kill Switch выключен")
                // Any failure to start the settings activity is ignored, and the toast has already
                // been shown.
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
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    internal fun updateVpnState(newState: VpnState) {
        // The old state is read before overwriting so the UI block can tell a fresh entry into
        // CONNECTED from a repeated CONNECTED update. Only a fresh entry restarts the timer and
        // speed jobs.
        val oldState = vpnState
        vpnState = newState
        // vpnState changes at once on the calling thread. runOnUiThread runs the block immediately
        // on the main thread and posts it from any other thread.
        runOnUiThread {
            applyVpnStateUi(newState)
            if (newState == VpnState.CONNECTED && oldState != VpnState.CONNECTED) {
                startTimer()
                startSpeedMonitor()
            } else if (newState != VpnState.CONNECTED) {
                stopTimer()
                stopSpeedMonitor()
            }
        }
    }

    private fun applyVpnStateUi(state: VpnState) {
        // connect label
        binding.tvConnectLabel.text = state.labelRu

        // the ping is only shown while connected
        if (state != VpnState.CONNECTED) lastLatencyMs = null
        // The ping was cleared above for every other state, so it appears only while CONNECTED;
        // otherwise statusRu is shown.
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
        binding.tvStatus.setTextColor(ContextCompat.getColor(this, colorRes))

        if (state != VpnState.CONNECTED) serversUnreachable = false

        renderLeash(state)

        // progress indicator while connecting or disconnecting
        binding.progressConnecting.visibility =
            if (state == VpnState.CONNECTING || state == VpnState.DISCONNECTING)
                android.view.View.VISIBLE else android.view.View.GONE

        // dashboard extras — smooth expand/collapse
        val showExtras = state == VpnState.CONNECTED
        // The tvTimer visibility stands for both extras, so the transition runs only when the
        // visibility actually flips and same-state updates do not animate.
        if (showExtras != (binding.tvTimer.visibility == android.view.View.VISIBLE)) {
            val t = AutoTransition().apply { setDuration(300L) }
            TransitionManager.beginDelayedTransition(binding.layoutRoot as ViewGroup, t)
            binding.tvTimer.visibility     = if (showExtras) android.view.View.VISIBLE else android.view.View.GONE
            binding.layoutSpeed.visibility = if (showExtras) android.view.View.VISIBLE else android.view.View.GONE
        }

        // connect button circle color
        val circle = binding.viewConnectRing
        // Clearing first stops the pulse when leaving CONNECTED and restarts it cleanly on a
        // repeated CONNECTED.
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

    internal fun getConnectedSince(): Long = KonorSession.connectedSince()
    private fun setConnectedSince(ms: Long) { KonorSession.setConnectedSince(ms) }

    private fun startTimer() {
        // Zero means unset. An existing start time is kept, so a restart of the timer continues
        // counting from the original connect.
        if (getConnectedSince() == 0L) setConnectedSince(System.currentTimeMillis())
        // The previous job is cancelled so at most one ticker runs.
        timerJob?.cancel()
        // repeatOnLifecycle(STARTED): pauses while the app is in the background
        timerJob = lifecycleScope.launch {
            // runTimerTicks is cancelled on STOPPED and relaunched on each return to STARTED.
            repeatOnLifecycle(Lifecycle.State.STARTED) { runTimerTicks(this@ConsumerMainActivity) }
        }
    }

    private fun stopTimer() {
        timerJob?.cancel()
        timerJob = null
        binding.tvTimer.visibility = android.view.View.GONE
    }

    private fun startSpeedMonitor() {
        val uid = android.os.Process.myUid()
        speedJob?.cancel()
        // repeatOnLifecycle(STARTED): pauses while the app is in the background
        speedJob = lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { runSpeedTicks(this@ConsumerMainActivity, uid) }
        }
    }

    private fun stopSpeedMonitor() {
        speedJob?.cancel()
        speedJob = null
        // reset the speed shown on the world view
        binding.worldView.setSpeedBytesPerSec(0)
        binding.layoutSpeed.visibility = android.view.View.GONE
    }
}
