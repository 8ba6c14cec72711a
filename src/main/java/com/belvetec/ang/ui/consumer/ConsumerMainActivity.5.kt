package com.belvetec.ang.ui.consumer

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityConsumerMainBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConsumerMainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityConsumerMainBinding
    private var authPollJob: Job? = null
    private var isPolling = false
    private var latestSubscriptionInfo: KonorApiClient.SubscriptionInfo? = null

    companion object {
        private const val POLL_INTERVAL_MS = 2_000L
        private const val MAX_POLLS = 60 // 2 minutes
    }

    // Polls for the auth result until it arrives, an error occurs, polling is stopped or MAX_POLLS is reached.
    private fun startAuthPolling(code: String) {
        // Cancelling the previous job keeps a single poll loop per code, so two loops never save
        // auth or show toasts twice.
        authPollJob?.cancel()
        authPollJob = lifecycleScope.launch {
            var attempts = 0
            // The loop runs only while isPolling is true, so the caller must set it before
            // calling; if it is false, the loop exits with attempts at 0 and no toast is shown.
            while (attempts < MAX_POLLS && isPolling) {
                // The delay comes before each request, so the first poll goes out after 2 s and
                // the last after about 60 × 2 s = 120 s.
                delay(POLL_INTERVAL_MS)
                val result = KonorApiClient.pollAuthResult(code)
                result.getOrNull()?.let { auth ->
                    isPolling = false
                    KonorApiClient.saveAuth(this@ConsumerMainActivity, auth.token, auth.telegramId, auth.username)
                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            this@ConsumerMainActivity,
                            getString(R.string.toast_logged_in, auth.username ?: auth.telegramId.toString()),
                            Toast.LENGTH_SHORT
                        ).show()
                        fetchAndImportSubscription()
                    }
                    return@launch
                } ?: result.exceptionOrNull()?.let {
                    isPolling = false
                    withContext(Dispatchers.Main) {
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

            isPolling = false
            withContext(Dispatchers.Main) {
                // This is true only after a timeout; if polling was stopped by clearing isPolling,
                // no toast is shown.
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
        binding.progressBar.isVisible = true
        lifecycleScope.launch {
            val result = KonorApiClient.fetchSubscription(this@ConsumerMainActivity)
            result.getOrNull()?.let { info ->
                latestSubscriptionInfo = info
                val targets = subscriptionTargets(info)
                // A subscription with no targets gets its own "empty" toast, distinct from having
                // no subscription.
                if (info.hasSubscription && targets.isNotEmpty()) {
                    val imported = syncSubscriptionTargets(targets)
                    withContext(Dispatchers.Main) {
                        binding.progressBar.isVisible = false
                        Toast.makeText(
                            this@ConsumerMainActivity,
                            getString(R.string.toast_subscription_imported, imported, targets.size),
                            Toast.LENGTH_SHORT
                        ).show()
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

}
