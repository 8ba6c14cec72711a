package com.belvetec.ang.ui.consumer

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityKonorWhatsNewBinding
import kotlinx.coroutines.launch

/** «Что нового» — показывается один раз после обновления приложения. */
class WhatsNewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityKonorWhatsNewBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityKonorWhatsNewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnGo.setOnClickListener { finish() }
        binding.tvVersion.text = "Что нового в версии ${BuildConfig.VERSION_NAME}"
        // Последние новости; без сети список просто пуст.
        lifecycleScope.launch {
            KonorApiClient.fetchNews().getOrNull().orEmpty().take(3).forEach { post ->
                binding.listNews.addView(TextView(this@WhatsNewActivity).apply {
                    text = if (post.date.isNotBlank()) "${post.date}\n${post.text}" else post.text
                    textSize = 15f
                    setTextColor(Color.parseColor("#EEF0FF"))
                    setBackgroundResource(R.drawable.bg_world_card)
                    val pad = (16 * resources.displayMetrics.density).toInt()
                    setPadding(pad, pad, pad, pad)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = pad / 2 }
                })
            }
        }
    }

    companion object {
        private const val PREFS = "konor_whats_new"
        private const val KEY_VERSION_CODE = "seen_version_code"

        /**
         * True один раз после обновления с более ранней версии. Текущая версия запоминается
         * при каждом вызове, поэтому следующий запуск даёт false.
         *
         * Если версия ещё не запомнена, это либо новая установка, либо обновление с версии,
         * которая её не запоминала. Их различает уже пройденный онбординг: при новой установке
         * он не пройден, и экран не нужен.
         */
        fun shouldShow(ctx: Context): Boolean {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val current = BuildConfig.VERSION_CODE
            val seen = p.getInt(KEY_VERSION_CODE, 0)
            if (seen == current) return false
            p.edit().putInt(KEY_VERSION_CODE, current).apply()
            return if (seen == 0) KonorApiClient.isOnboardingDone(ctx) else seen < current
        }
    }
}
