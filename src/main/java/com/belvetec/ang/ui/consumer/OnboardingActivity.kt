/*
 * Shows a four-page introduction in a ViewPager2 with a row of indicator dots and one button.
 * onCreate attaches the adapter, builds the dots, then registers a page callback that highlights
 * the current dot and relabels the button. The button moves one page forward. On the last page it
 * closes the screen, and only a run without the "replay" extra marks onboarding done through
 * KonorApiClient.setOnboardingDone. The dots list is shared by setupDots and updateDots, so
 * setupDots must fill it before any page change arrives.
 */
package com.belvetec.ang.ui.consumer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityOnboardingBinding

/**
 * Onboarding: 4 страницы ViewPager2.
 *
 * Флаг «пройден» ставится кнопкой на последней странице (KonorApiClient.setOnboardingDone).
 *
 * Replay-режим (`replay=true` в intent): флаг не трогается, а на последней странице кнопка
 * показывает «Закрыть» вместо «Начать».
 */
class OnboardingActivity : AppCompatActivity() {

    /**
     * Assigned first in onCreate; the page callback, the click listener and the dot helpers all
     * read it afterwards.
     */
    private lateinit var binding: ActivityOnboardingBinding

    data class OnboardingPage(
        val iconRes: Int,
        val title: String,
        val description: String
    )

    /**
     * List order fixes page positions: index i is shown at pager position i and owns dot i, and
     * lastIndex decides the final button label.
     */
    private val pages = listOf(
        OnboardingPage(
            iconRes = R.drawable.mascot_face,
            title = "Войдите удобным способом",
            description = "Через Telegram одним нажатием\nили по email — как вам удобнее."
        ),
        OnboardingPage(
            iconRes = R.drawable.ic_onboarding_location,
            title = "Выберите локацию",
            description = "Выберите страну подключения\nили доверьтесь автовыбору."
        ),
        OnboardingPage(
            iconRes = R.drawable.ic_onboarding_shield,
            title = "Нажмите «Подключить»",
            description = "Одно нажатие — и ваш интернет\nнадёжно защищён."
        ),
        OnboardingPage(
            iconRes = R.drawable.ic_onboarding_support,
            title = "Поддержка рядом",
            description = "Напишите нам прямо из приложения —\nответим быстро."
        )
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window.statusBarColor = androidx.core.content.ContextCompat.getColor(this, R.color.konor_bg_dark)

        // Повторный показ: не помечает онбординг пройденным.
        val isReplay = intent.getBooleanExtra("replay", false)

        binding.viewPager.adapter = PagerAdapter(pages)
        /**
         * setupDots ends with updateDots(0), so the first dot is highlighted without waiting for a
         * page callback.
         */
        setupDots()

        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateDots(position)
                // With four pages lastIndex is 3: position 3 shows "Начать", or "Закрыть" in
                // replay, and positions 0–2 show "Далее".
                binding.btnNext.text = if (position == pages.lastIndex) {
                    if (isReplay) "Закрыть" else "Начать"
                } else "Далее"
            }
        })

        binding.btnNext.setOnClickListener {
            // From item 2, next is 3 < 4, so the pager moves to the last page; from item 3, next
            // is 4, which equals size, so the screen finishes.
            val next = binding.viewPager.currentItem + 1
            if (next < pages.size) {
                binding.viewPager.currentItem = next
            } else {
                // Первичный прогон помечает онбординг пройденным; replay — нет.
                if (!isReplay) KonorApiClient.setOnboardingDone(this)
                finish()
            }
        }
    }

    private fun setupDots() {
        // Clearing both the views and the list keeps dots matched one-to-one with pages if this
        // runs again.
        binding.dotIndicator.removeAllViews()
        dots.clear()
        for (i in pages.indices) {
            val dot = View(this)
            val lp = LinearLayout.LayoutParams(dpToPx(8), dpToPx(8))
            // Only the first dot has no start margin, giving 8dp dots with 6dp gaps between them.
            lp.marginStart = if (i == 0) 0 else dpToPx(6)
            dot.layoutParams = lp
            dot.background = androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_circle)?.mutate()
            dot.alpha = 0.3f
            dots.add(dot)
            binding.dotIndicator.addView(dot)
        }
        updateDots(0)
    }

    /**
     * Filled only by setupDots; updateDots touches just the views already in it.
     */
    private val dots = mutableListOf<View>()

    private fun updateDots(active: Int) {
        dots.forEachIndexed { i, dot ->
            dot.alpha = if (i == active) 1f else 0.3f
            // The active dot grows from 8dp to 10dp; at density 2.0 that is 16px versus 20px.
            val size = if (i == active) dpToPx(10) else dpToPx(8)
            // Setting layoutParams again makes the view apply the changed width and height.
            dot.layoutParams = (dot.layoutParams as LinearLayout.LayoutParams).also { lp ->
                lp.width = size; lp.height = size
            }
            // Each dot's drawable is mutated in setupDots, so its tint does not show on the others.
            dot.background?.setTint(
                androidx.core.content.ContextCompat.getColor(
                    this, if (i == active) R.color.konor_accent else R.color.konor_text_secondary
                )
            )
        }
    }

    /**
     * Truncates toward zero, so 6dp at density 1.75 gives 10px rather than 10.5.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    inner class PagerAdapter(private val items: List<OnboardingPage>) :
        RecyclerView.Adapter<PagerAdapter.VH>() {

        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView = view.findViewById(R.id.ivIcon)
            val title: TextView = view.findViewById(R.id.tvTitle)
            val desc: TextView = view.findViewById(R.id.tvDescription)
        }

        // attachToRoot is false because the RecyclerView adds the item view to the parent itself.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_onboarding_page, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.icon.setImageResource(item.iconRes)
            holder.title.text = item.title
            holder.desc.text = item.description
        }

        // Equal to the pages size, so the page count matches the dot count.
        override fun getItemCount() = items.size
    }
}
