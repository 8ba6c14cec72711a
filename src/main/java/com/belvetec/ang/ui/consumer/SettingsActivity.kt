/*
 * Shows a settings screen whose rows each open a dialog or another screen, and whose summary texts
 * are rebuilt from stored values by updateValues. That rebuild runs on create, on resume and after
 * each confirmed change. Theme and kill switch live in the "konor_prefs" shared preferences, while
 * DNS and fragmentation are read and written through MmkvManager settings keys. The theme and DNS
 * pickers keep the chosen index in a local var captured by the dialog lambdas, and only the
 * positive button persists it, so cancelling leaves storage untouched. The logout row and its
 * section label appear only while KonorApiClient reports a logged-in user.
 */
package com.belvetec.ang.ui.consumer

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivitySettingsBinding
import com.belvetec.ang.extension.toast
import com.belvetec.ang.util.MessageUtil

/**
 * Settings hub for the consumer UI.
 *
 * Theme, Kill Switch, Per-App Proxy, DNS, Fragmentation, Report. Logout section
 * shown only when logged in.
 *
 * NOTE on "Kill Switch": the toggle here only stores a flag for our own UI;
 * after toggling, the system VPN settings are opened.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or updateValues touches it; reading it earlier
     * throws because it is lateinit.
     */
    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Both system bars get the same dark color whatever theme mode is stored.
        window.statusBarColor = ContextCompat.getColor(this, R.color.konor_bg_dark)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.konor_bg_dark)

        binding.btnBack.setOnClickListener { finish() }
        binding.itemTheme.setOnClickListener { showThemePicker() }
        binding.itemKillSwitch.setOnClickListener { showKillSwitchDialog() }
        binding.itemPerApp.setOnClickListener {
            startActivity(Intent(this, com.belvetec.ang.ui.PerAppProxyActivity::class.java))
        }
        binding.itemDns.setOnClickListener { showDnsPicker() }
        binding.itemFragment.setOnClickListener { showFragmentDialog() }
        binding.itemLogout.setOnClickListener { showLogoutDialog() }
        binding.itemInstruction.setOnClickListener {
            startActivity(
                Intent(this, OnboardingActivity::class.java)
                    .putExtra("replay", true)
            )
        }
        binding.itemReport.setOnClickListener { KonorReport.show(this) }
        binding.tvVersion.text = "Конор v2.0.5"

        // First fill of the summaries; onResume calls it again right after, so on launch it runs
        // twice.
        updateValues()
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on every resume picks up changes made while another screen started from here
        // was on top, such as login state or per-app settings.
        updateValues()
    }

    private fun applyTheme() {
        val prefs = getSharedPreferences("konor_prefs", MODE_PRIVATE)
        val mode = prefs.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    private fun updateValues() {
        val prefs = getSharedPreferences("konor_prefs", MODE_PRIVATE)

        // Theme
        val mode = prefs.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // Any stored mode other than NO or YES falls into the system-default label, including
        // FOLLOW_SYSTEM and any other int that was saved.
        binding.tvThemeValue.text = when (mode) {
            AppCompatDelegate.MODE_NIGHT_NO -> "Светлая"
            AppCompatDelegate.MODE_NIGHT_YES -> "Тёмная"
            else -> "Как в системе"
        }

        // Kill switch
        val ks = prefs.getBoolean("kill_switch", false)
        binding.tvKillSwitchValue.text = if (ks) "Включён" else "Выключен"

        // DNS — read pref_remote_dns and show the first configured server.
        val rawDns = com.belvetec.ang.handler.MmkvManager.decodeSettingsString("pref_remote_dns")
            ?: ""
        binding.tvDnsValue.text = if (rawDns.isNotBlank() && rawDns != "https://dns.google/dns-query") {
            rawDns.split(",").firstOrNull()?.trim().orEmpty().ifBlank { "По умолчанию" }
        } else {
            "По умолчанию (8.8.8.8)"
        }

        // Fragmentation (off by default)
        val fragEnabled = com.belvetec.ang.handler.MmkvManager.decodeSettingsBool("pref_fragment_enabled", false)
        binding.tvFragmentValue.text = if (fragEnabled)
            "Включена — для нестабильной сети"
        else
            "Выключена — нормальная скорость"

        // Logout visibility — only when actually logged in
        val loggedIn = KonorApiClient.isLoggedIn(this)
        // Label and row are toggled together so the account header never shows without its logout
        // row.
        binding.labelAccount.visibility = if (loggedIn) View.VISIBLE else View.GONE
        binding.itemLogout.visibility = if (loggedIn) View.VISIBLE else View.GONE
        if (loggedIn) {
            val email = KonorApiClient.getUserEmail(this)
            val username = KonorApiClient.getUsername(this)
            // Prefers email, then username with an @ prefix, then a generic change-account text;
            // it is only recomputed while logged in, so a hidden row keeps its last subtitle.
            binding.tvLogoutSubtitle.text = when {
                !email.isNullOrBlank() -> email
                !username.isNullOrBlank() -> "@$username"
                else -> "Сменить аккаунт"
            }
        }
    }

    // ── Theme picker ─────────────────────────────────────────────────────
    private fun showThemePicker() {
        val prefs = getSharedPreferences("konor_prefs", MODE_PRIVATE)
        val current = prefs.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        val options = arrayOf("Тёмная", "Светлая", "Как в системе")
        val values = intArrayOf(
            AppCompatDelegate.MODE_NIGHT_YES,
            AppCompatDelegate.MODE_NIGHT_NO,
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        )
        // indexOf gives -1 for a stored mode that is not one of the three values; coercing to 0
        // preselects the dark option instead of nothing.
        var selected = values.indexOf(current).coerceAtLeast(0)
        MaterialAlertDialogBuilder(this)
            .setTitle("Выберите тему")
            .setSingleChoiceItems(options, selected) { _, which -> selected = which }
            .setPositiveButton("OK") { _, _ ->
                prefs.edit { putInt("theme_mode", values[selected]) }
                // Applies the mode app-wide at once; AppCompat may recreate running activities,
                // this one included, when their night mode changes.
                AppCompatDelegate.setDefaultNightMode(values[selected])
                updateValues()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // ── DNS picker ───────────────────────────────────────────────────────
    /**
     * DNS servers offered to the user, plus a custom entry. The chosen value
     * is stored under the `pref_remote_dns` key.
     */
    private fun showDnsPicker() {
        val options = listOf(
            "По умолчанию (Google 8.8.8.8)" to "https://dns.google/dns-query",
            "Cloudflare (1.1.1.1)" to "https://1.1.1.1/dns-query",
            "Quad9 — без рекламы и malware (9.9.9.9)" to "https://dns.quad9.net/dns-query",
            "AdGuard DNS — блокирует трекеры (94.140.14.14)" to "https://dns.adguard-dns.com/dns-query",
        )
        val current = com.belvetec.ang.handler.MmkvManager.decodeSettingsString("pref_remote_dns") ?: ""
        // Finds which preset URL matches the stored value; -1 means no preset matched.
        var selected = options.indexOfFirst { it.second == current }
        if (selected < 0) {
            // User had a custom value previously — fall back to "Свой DNS"
            selected = if (current.isBlank() || current == "https://dns.google/dns-query") 0 else options.size
        }
        // titles has options.size + 1 entries, with the custom entry last, so options.size indexes
        // it.
        val titles = options.map { it.first } + "Свой DNS…"
        MaterialAlertDialogBuilder(this)
            .setTitle("DNS-сервер")
            .setSingleChoiceItems(titles.toTypedArray(), selected) { _, which -> selected = which }
            .setPositiveButton("OK") { _, _ ->
                if (selected < options.size) {
                    // Presets store the full URL, which is what the summary and the matching above
                    // compare against.
                    com.belvetec.ang.handler.MmkvManager.encodeSettings(
                        "pref_remote_dns", options[selected].second
                    )
                    toast("DNS обновлён — применится при следующем подключении")
                    updateValues()
                } else {
                    // The input is prefilled with the currently stored value, even when that is a
                    // preset URL.
                    showCustomDnsInput(current)
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun showCustomDnsInput(prefill: String) {
        val edit = android.widget.EditText(this).apply {
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
            setText(prefill)
            hint = "1.1.1.1 или https://dns.google/dns-query"
        }
        val container = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(edit)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Свой DNS")
            .setMessage("IP-адрес (например 1.1.1.1) или DoH URL (https://dns.example.com/dns-query). Несколько серверов — через запятую.")
            .setView(container)
            .setPositiveButton("Сохранить") { _, _ ->
                val value = edit.text.toString().trim()
                // A blank entry resets to the Google preset URL instead of clearing the key, so
                // the summary returns to the default label.
                if (value.isBlank()) {
                    com.belvetec.ang.handler.MmkvManager.encodeSettings(
                        "pref_remote_dns", "https://dns.google/dns-query"
                    )
                } else {
                    // Stored as typed after trimming, with no format check, so IPs, URLs and comma
                    // lists all pass through unchanged.
                    com.belvetec.ang.handler.MmkvManager.encodeSettings("pref_remote_dns", value)
                }
                // Unlike the fragmentation toggle, no message is sent to the service here; the
                // toast tells the user the change waits for the next connection.
                toast("DNS обновлён — применится при следующем подключении")
                updateValues()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // ── Fragmentation picker ─────────────────────────────────────────────
    /**
     * Toggle pref `pref_fragment_enabled`. Off by default.
     */
    private fun showFragmentDialog() {
        // Read once when the dialog opens; the button label, the status line, the stored value
        // (!current) and the toast all derive from this snapshot.
        val current = com.belvetec.ang.handler.MmkvManager
            .decodeSettingsBool("pref_fragment_enabled", false)
        val msg = buildString {
            append("Разбивает TLS-handshake на куски и подмешивает шумовой трафик. ")
            append("Помогает на сетях, где провайдер режет VPN — например, мобильный интернет в РФ.\n\n")
            append("Минус: подключение чуть медленнее (+50–100 мс на старт). ")
            append("Включай только если соединение реально нестабильно.\n\n")
            append("Сейчас: ${if (current) "Включено ✓" else "Выключено"}")
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Фрагментация и шумы")
            .setMessage(msg)
            .setPositiveButton(if (current) "Выключить" else "Включить") { _, _ ->
                com.belvetec.ang.handler.MmkvManager.encodeSettings(
                    "pref_fragment_enabled", !current
                )
                // Notify the running service about the change.
                MessageUtil.sendMsg2Service(this, MessageUtil.MSG_STATE_RESTART, "")
                // Uses !current, the value just written, so it reports the new state.
                toast(if (!current) "Фрагментация включена"
                       else "Фрагментация выключена")
                updateValues()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // ── Logout ───────────────────────────────────────────────────────────
    private fun showLogoutDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle("Выйти из аккаунта?")
            .setMessage(
                "Войти заново можно через Telegram или email. " +
                    "Локальные настройки (тема, DNS, фрагментация) сохранятся."
            )
            .setPositiveButton("Выйти") { _, _ ->
                KonorApiClient.logout(this)
                toast("Вы вышли из аккаунта")
                // Return to the consumer main screen.
                val intent = Intent(this, ConsumerMainActivity::class.java)
                // If ConsumerMainActivity is already in the task, everything above it, this screen
                // included, is cleared and the existing instance gets onNewIntent instead of being
                // recreated.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
                // Also ends this screen when the main activity was not already in the back stack
                // and a new one was started.
                finish()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    private fun showKillSwitchDialog() {
        val prefs = getSharedPreferences("konor_prefs", MODE_PRIVATE)
        // Same snapshot pattern as the fragmentation dialog: the flag written is the inverse of
        // the value read here.
        val current = prefs.getBoolean("kill_switch", false)
        MaterialAlertDialogBuilder(this)
            .setTitle("Kill Switch")
            .setMessage(
                "Когда Kill Switch включён, интернет полностью блокируется, " +
                    "если соединение с Конор отключается.\n\n" +
                    "Это защищает от утечки данных, но интернет не будет " +
                    "работать без подключения.\n\n" +
                    "Сейчас: ${if (current) "Включён ✓" else "Выключен"}"
            )
            .setPositiveButton(if (current) "Выключить" else "Включить") { _, _ ->
                prefs.edit { putBoolean("kill_switch", !current) }
                toast(
                    if (!current) "Kill Switch включён"
                    else "Kill Switch выключен"
                )
                // The summary is refreshed before leaving for system settings; onResume refreshes
                // it again on return.
                updateValues()
                // Open the system VPN settings.
                try {
                    // The flag and toast are already applied before this call, so if the intent
                    // cannot be opened the catch swallows the exception and the new value stays
                    // stored.
                    startActivity(Intent("android.net.vpn.SETTINGS"))
                } catch (_: Exception) { /* noop */ }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }
}
