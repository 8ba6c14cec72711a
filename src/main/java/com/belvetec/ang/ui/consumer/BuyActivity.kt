/*
 * Opens a checkout web page in a WebView after passing the app's stored JWT to an auth entry URL,
 * and decides where links from that page go. onCreate sets up the screen and leaves early when
 * there is no token. Otherwise it configures the WebView and its client, then loads the entry URL.
 * The client classifies each navigation with PaymentLink.of and keeps it, closes the screen, or
 * hands it to openOutside or openIntentLink. openOutside reports a failed launch as false, so both
 * link paths can fall back to another target or a message.
 */
package com.belvetec.ang.ui.consumer

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityBuyCheckoutBinding
import com.belvetec.ang.extension.toast

/**
 * Экран покупки в WebView: веб-приложение открывается с авторизацией по JWT приложения,
 * платёжные ссылки уходят во внешние приложения.
 */
class BuyActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; onBackPressed also reads it, so it relies on onCreate having run.
     */
    private lateinit var binding: ActivityBuyCheckoutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBuyCheckoutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window.statusBarColor = ContextCompat.getColor(this, R.color.konor_bg_dark)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.konor_bg_dark)
        binding.btnBack.setOnClickListener {
            // Steps back through pages loaded in the WebView and closes the screen only when that
            // history is empty.
            if (binding.webview.canGoBack()) binding.webview.goBack() else finish()
        }

        val jwt = KonorApiClient.getJwt(this)
        // Null and blank tokens are handled alike: a message is shown and the WebView is never
        // configured.
        if (jwt.isNullOrBlank()) {
            toast("Войдите в аккаунт, чтобы открыть страницу покупки")
            finish()
            // finish() does not stop onCreate, so without this return the page would still load
            // with no token.
            return
        }

        binding.webview.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            CookieManager.getInstance().setAcceptCookie(true)
            // Third-party cookies are enabled per WebView instance, which is why the WebView
            // itself is passed.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // With no request URL, false lets the WebView load as usual.
                    val uri = request?.url ?: return false
                    // In every branch, true means the WebView skips the URL and false means it
                    // loads the URL itself.
                    when (PaymentLink.of(uri.scheme, uri.host)) {
                        PaymentLink.CLOSE -> { finish(); return true }
                        PaymentLink.STAY -> return false                       // остаётся внутри WebView
                        // Returns openOutside's result, so if no app takes the link, the WebView
                        // tries to load it.
                        PaymentLink.SBP -> return openOutside(                 // открываем снаружи как BROWSABLE
                            Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
                        )
                        PaymentLink.INTENT -> {                                // intent:-ссылка → приложение / фоллбэк
                            openIntentLink(view, uri.toString())
                            return true
                        }
                        PaymentLink.APP -> {                                   // своя схема → приложение, иначе сообщение
                            // Always returns true, so the WebView never loads the custom scheme
                            // itself, even when no app could open it.
                            if (!openOutside(Intent(Intent.ACTION_VIEW, uri))) toast(NO_BANK_APP)
                            return true
                        }
                    }
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    binding.progressLoad.visibility = View.VISIBLE
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    binding.progressLoad.visibility = View.GONE
                }
            }
            // trimEnd drops a trailing slash so joining with "/webapp/..." never yields a double
            // slash.
            val base = "https://web.shop.example".trimEnd('/')
            // Разрешаем только пути под /webapp/, иначе — /webapp/buy.
            val next = intent.getStringExtra(EXTRA_NEXT)
                ?.takeIf { it.startsWith("/webapp/") }
                ?: "/webapp/buy"
            // Only this exact path changes the title; every other path keeps the layout's title.
            if (next == "/webapp/referrals") binding.tvCheckoutTitle.text = "Пригласить друга"
            // Encoding keeps the path inside one query parameter: "/webapp/buy" becomes
            // "%2Fwebapp%2Fbuy".
            val nextEnc = Uri.encode(next)
            val entry = "$base/webapp/auth/from-app?token=${Uri.encode(jwt)}&next=$nextEnc"
            loadUrl(entry)
        }
    }

    /** Отправляем интент во внешнее приложение. false — если запуск не удался. */
    private fun openOutside(intent: Intent): Boolean {
        // A missing handler and a permission refusal both become false, so callers fall back
        // instead of crashing.
        return try {
            startActivity(intent); true
        } catch (e: ActivityNotFoundException) {
            false
        } catch (e: SecurityException) {
            false
        }
    }

    /** Разворачиваем `intent:`-URI во внешний интент/фоллбэк. */
    private fun openIntentLink(view: WebView?, link: String) {
        val intent = try {
            // Any parse error gives null, which skips straight to the message at the end.
            Intent.parseUri(link, Intent.URI_INTENT_SCHEME)
        } catch (e: Exception) {
            null
        }
        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // With component and selector cleared, the target is resolved only from action, data,
            // categories and package.
            intent.component = null
            intent.selector = null
            if (openOutside(intent)) return
            // http(s)-фоллбэк из самого intent: грузим в WebView.
            val fallback = intent.getStringExtra("browser_fallback_url")
            // Only http(s) fallbacks are loaded, and in the same WebView; other values fall
            // through to the store lookup.
            if (!fallback.isNullOrBlank() &&
                (fallback.startsWith("https://") || fallback.startsWith("http://"))
            ) {
                view?.loadUrl(fallback); return
            }
            // Иначе — страница пакета в магазине приложений.
            val pkg = intent.getPackage()
            if (!pkg.isNullOrBlank() &&
                openOutside(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
            ) return
        }
        // Reached when parsing failed or no fallback applied or launched.
        toast(NO_BANK_APP)
    }

    companion object {
        /**
         * Extra key read in onCreate for the page path to open after authorization.
         */
        const val EXTRA_NEXT = "next"
        private const val NO_BANK_APP = "Не нашли приложение банка — выберите другой способ оплаты"
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Follows the same history-first rule as the toolbar back button.
        if (binding.webview.canGoBack()) binding.webview.goBack() else super.onBackPressed()
    }
}
