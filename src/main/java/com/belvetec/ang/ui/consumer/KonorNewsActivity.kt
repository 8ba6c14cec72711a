/*
 * Shows a list of news posts fetched from KonorApiClient, one card per post. onCreate binds the
 * layout, makes the back button close the screen, then calls load. load fetches the posts in a
 * coroutine and either shows the empty label or adds a card built by card for each post. Each card
 * stacks an optional date, the post text and, when the post has a link, a label, and tapping the
 * card opens that link.
 */
package com.belvetec.ang.ui.consumer

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityKonorNewsBinding
import kotlinx.coroutines.launch

class KonorNewsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityKonorNewsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityKonorNewsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { finish() }
        load()
    }

    /**
     * Resets the screen first (spinner on, empty label hidden, old cards removed) so a repeated
     * call never duplicates cards.
     */
    private fun load() {
        binding.progress.visibility = View.VISIBLE
        binding.tvEmpty.visibility = View.GONE
        binding.listNews.removeAllViews()
        // The coroutine is bound to the activity lifecycle, so it is cancelled if the activity is
        // destroyed before the fetch returns.
        lifecycleScope.launch {
            // A failed fetch becomes an empty list, so an error and a post-free result both end at
            // the empty label.
            val posts = KonorApiClient.fetchNews().getOrElse { emptyList() }
            binding.progress.visibility = View.GONE
            if (posts.isEmpty()) {
                binding.tvEmpty.visibility = View.VISIBLE
                return@launch
            }
            posts.forEach { p -> binding.listNews.addView(card(p)) }
        }
    }

    private fun card(post: KonorApiClient.NewsPost): View {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_world_card)
            setPadding(dp(16), dp(16), dp(16), dp(16))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(10) }
            // Only posts with a non-blank url are clickable; runCatching swallows the exception
            // thrown when no app can handle the link.
            if (post.url.isNotBlank()) {
                isClickable = true
                setOnClickListener {
                    runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(post.url)))
                    }
                }
            }
        }
        if (post.date.isNotBlank()) {
            box.addView(TextView(this).apply {
                text = post.date; textSize = 12f
                setTextColor(Color.parseColor("#8A92BE"))
            })
        }
        box.addView(TextView(this).apply {
            text = post.text; textSize = 15f
            setTextColor(Color.parseColor("#EEF0FF"))
            setLineSpacing(dp(2).toFloat(), 1f)
            setPadding(0, dp(4), 0, 0)
        })
        // Uses the same url test as the click handler, so the link label appears only on cards
        // that respond to taps.
        if (post.url.isNotBlank()) {
            box.addView(TextView(this).apply {
                text = "Открыть в Telegram"; textSize = 13f
                setTextColor(Color.parseColor("#F9C64A"))
                gravity = Gravity.START
                setPadding(0, dp(10), 0, 0)
            })
        }
        return box
    }

    /**
     * Converts dp to pixels, truncating; at density 2.75, dp(16) gives 44.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
