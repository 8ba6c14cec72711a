/*
 * Signs a user in with email and password. A button click checks the fields locally, then calls
 * the API client's email login in a coroutine tied to the activity's lifecycle. On success the
 * returned token, user id and email are saved through the same client, and this screen is replaced
 * by the consumer main screen. On failure a toast shows the reason. Two text links open the
 * registration and password-reset pages in a browser, and an optional intent extra pre-fills the
 * email field.
 */
package com.belvetec.ang.ui.consumer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.belvetec.ang.R
import kotlinx.coroutines.launch

class EmailLoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_login)

        window.statusBarColor = ContextCompat.getColor(this, R.color.konor_bg_dark)

        val etEmail = findViewById<TextInputEditText>(R.id.etEmail)
        val etPassword = findViewById<TextInputEditText>(R.id.etPassword)
        val btnLogin = findViewById<MaterialButton>(R.id.btnLogin)
        val tvRegisterLink = findViewById<TextView>(R.id.tvRegisterLink)
        val tvForgotPassword = findViewById<TextView>(R.id.tvForgotPassword)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)

        // Pre-fill email if passed in the intent
        intent.getStringExtra("prefill_email")?.let { etEmail.setText(it) }

        btnLogin.setOnClickListener {
            // The email is trimmed but the password is not, so leading or trailing spaces count
            // toward the eight-character minimum.
            val email = etEmail.text?.toString()?.trim() ?: ""
            val password = etPassword.text?.toString() ?: ""

            // The check is minimal: any non-empty string containing "@" passes, so "a@" is
            // accepted.
            if (email.isEmpty() || !email.contains("@")) {
                etEmail.error = "Введите корректный email"
                return@setOnClickListener
            }
            if (password.length < 8) {
                etPassword.error = "Пароль — минимум 8 символов"
                return@setOnClickListener
            }

            // Disabling the button stops a second login from starting while one is running. It is
            // re-enabled before the result is handled, on both success and failure.
            btnLogin.isEnabled = false
            progressBar.visibility = View.VISIBLE

            // lifecycleScope cancels this coroutine when the activity is destroyed, so the view
            // updates below run only while it exists.
            lifecycleScope.launch {
                val result = KonorApiClient.loginWithEmail(email, password)

                progressBar.visibility = View.GONE
                btnLogin.isEnabled = true

                result.onSuccess { emailLogin ->
                    KonorApiClient.saveEmailAuth(
                        this@EmailLoginActivity,
                        emailLogin.token,
                        emailLogin.userId,
                        emailLogin.email
                    )
                    val intent = Intent(this@EmailLoginActivity, ConsumerMainActivity::class.java)
                    // CLEAR_TOP clears activities above an existing main-screen instance, and
                    // finish() removes this screen so Back does not return to it.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    finish()
                }

                result.onFailure { error ->
                    val msg = when {
                        // A failure is shown as bad credentials when its message contains the
                        // invalid-credentials text or "401". Any other error shows its own
                        // message, or a fallback when it has none.
                        error.message?.contains("Invalid email or password", ignoreCase = true) == true ||
                        error.message?.contains("401") == true ->
                            "Неверный email или пароль"

                        else -> "Ошибка: ${error.message ?: "попробуйте позже"}"
                    }
                    Toast.makeText(this@EmailLoginActivity, msg, Toast.LENGTH_LONG).show()
                }
            }
        }

        tvRegisterLink.setOnClickListener {
            // Both links build their page from the same base URL, so changing it means editing
            // both listeners.
            val baseUrl = "https://app.vpnservice.example"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$baseUrl/register")))
        }

        tvForgotPassword.setOnClickListener {
            val baseUrl = "https://app.vpnservice.example"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$baseUrl/forgot-password")))
        }
    }
}
