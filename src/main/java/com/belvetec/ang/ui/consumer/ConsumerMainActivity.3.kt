package com.belvetec.ang.ui.consumer

import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belvetec.ang.databinding.ActivityConsumerMainBinding
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.V2RayServiceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConsumerMainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityConsumerMainBinding

    /**
     * Rebuilds the screen from the login and guest state. Login takes priority: a guest session
     * counts only while the user is logged out.
     */
    fun updateAuthState() {
        val loggedIn = KonorApiClient.isLoggedIn(this)

        val guest = !loggedIn && KonorGuest.isActive(this)

        // A real login replaces any guest session: stop its tunnel and drop its state.
        if (loggedIn && KonorGuest.hasState(this)) {
            // Only a tunnel that is up or coming up is stopped. An idle one is left alone, and the
            // guest state is cleared either way.
            if (vpnState == VpnState.CONNECTED || vpnState == VpnState.CONNECTING) {
                V2RayServiceManager.stopVService(this)
            }
            KonorGuest.clear(this)
        }

        binding.btnTelegramLogin.visibility = if (!loggedIn) View.VISIBLE else View.GONE
        binding.btnEmailLogin.visibility = if (!loggedIn) View.VISIBLE else View.GONE
        // The guest button is hidden once a guest session is active, so it cannot be started
        // twice.
        binding.btnGuest.visibility = if (!loggedIn && !guest) View.VISIBLE else View.GONE
        binding.btnConnect.visibility = if (loggedIn || guest) View.VISIBLE else View.GONE
        binding.viewConnectRing.visibility = if (loggedIn) View.VISIBLE else View.GONE
        binding.cardLocation.visibility = if (loggedIn) View.VISIBLE else View.GONE
        binding.cardBuyOrRenew.visibility = if (loggedIn) View.VISIBLE else View.GONE
        if (loggedIn) {
            // A missing subscription URL is treated as having no subscription, which triggers a
            // fetch-and-import on every call until one is stored.
            val hasSub = KonorApiClient.getSubscriptionUrl(this) != null
            if (!hasSub) {
                fetchAndImportSubscription()
                binding.btnBuySubscription.text = "Купить подписку"
            } else {
                binding.cardNoSub.visibility = View.GONE
                binding.cardSubInfo.visibility = View.VISIBLE
                updateSelectedServer()
                val expires = KonorApiClient.getExpiresAt(this)
                if (!expires.isNullOrEmpty()) binding.tvSubExpiry.text = "до ${formatDate(expires)}"
                binding.btnBuySubscription.text = "Продлить подписку"
            }
        } else {
            binding.tvStatus.text = "Войдите для подключения"
            binding.cardNoSub.visibility = View.GONE
            binding.cardSubInfo.visibility = View.GONE
        }
        if (loggedIn) maybeAskName()
        renderWorld()
    }

    // Asks for a display name once per account, unless the profile already has one.
    private fun maybeAskName() {
        if (KonorApiClient.wasNameAsked(this)) return
        lifecycleScope.launch {
            val profile = KonorApiClient.fetchProfile(this@ConsumerMainActivity)
                .getOrNull() ?: return@launch
            // Marked only after the profile loads. A failed fetch leaves the flag unset, so the
            // next call asks again. Marking before the dialog means choosing "Потом" does not
            // bring it back.
            KonorApiClient.markNameAsked(this@ConsumerMainActivity)
            if (profile.nameChosen) {
                renderWorld()
                return@launch
            }
            withContext(Dispatchers.Main) {
                val suggested = profile.firstName?.takeIf { it.isNotBlank() }
                    ?: profile.telegramFirstName?.takeIf { it.isNotBlank() }
                    ?: ""
                showNameDialog(suggested)
            }
        }
    }

    fun showNameDialog(suggested: String) {
        // Skips the dialog when the activity is closing, since it could not be shown there.
        if (isFinishing) return
        val input = EditText(this).apply {
            hint = "Имя"
            setText(suggested)
            setSelection(text.length)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(32))
        }
        // Converts 20dp to pixels. At a density of 2.0 this gives 40px at the sides and 20px at
        // the top.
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
        // Blank input sends no request.
        if (name.isBlank()) return
        lifecycleScope.launch {
            val r = KonorApiClient.saveProfileName(this@ConsumerMainActivity, name)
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
            var guid = MmkvManager.getSelectServer()
            // A missing selection and a placeholder entry are both replaced.
            if (guid.isNullOrEmpty() || KonorAutoSelect.isPlaceholder(MmkvManager.decodeServerConfig(guid))) {
                // Fall back to the auto-select entry, then to the first real server.
                guid = KonorAutoSelect.autoGuid()
                    ?: MmkvManager.decodeAllServerList()
                        .firstOrNull { !KonorAutoSelect.isPlaceholder(MmkvManager.decodeServerConfig(it)) }
                // Saved only when a fallback exists. Otherwise guid stays null and the "Нет
                // серверов" label is shown.
                if (guid != null) MmkvManager.setSelectServer(guid)
            }
            if (!guid.isNullOrEmpty()) {
                val profile = MmkvManager.decodeServerConfig(guid)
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
            syncTrafficCardForSelectedServer()
        } catch (e: Exception) {
            binding.tvLocationName.text = "Выберите локацию"
            binding.tvLocationFlag.text = "🌍"
            hideTrafficCard()
        }
    }

}
