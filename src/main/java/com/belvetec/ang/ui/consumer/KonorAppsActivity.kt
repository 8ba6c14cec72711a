/*
 * Lists the launchable apps installed on the device and lets the user choose which ones skip the
 * Konor tunnel, next to a switch between smart and full-tunnel modes. onCreate wires the views and
 * starts loadApps, which builds rows off the main thread into all; applyFilter narrows them by the
 * search text into shown, which the adapter renders against the bypass set. readPerAppState
 * rebuilds bypass and manualAllowList from MMKV on every resume, while row taps and the reset
 * button write back through saveBypass. Every write sets changed, and onPause then sends one
 * restart message to the service, so several edits in one visit cause a single restart.
 */
package com.belvetec.ang.ui.consumer

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityKonorAppsBinding
import com.belvetec.ang.handler.KonorCustomConfig
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.ui.PerAppProxyActivity
import com.belvetec.ang.util.MessageUtil
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * «Умный Конор»: апы, которые обходят туннель и ходят напрямую.
 * Есть умный режим (РФ-сайты напрямую) и ручной выбор.
 */
class KonorAppsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityKonorAppsBinding

    // Популярные апы — наверху. Порядок важен: по нему сортируется список.
    companion object {
        /**
         * The index in this list becomes AppRow.rank, so YouTube gets 0 and com.vkontakte.android
         * gets 22. Listed packages are also kept when they are system apps.
         */
        val POPULAR: List<String> = listOf(
            "com.google.android.youtube",
            "com.instagram.android",
            "org.telegram.messenger",
            "com.whatsapp",
            "com.discord",
            "com.zhiliaoapp.musically",      // TikTok
            "com.openai.chatgpt",
            "com.twitter.android",
            "com.facebook.katana",
            "com.spotify.music",
            "com.netflix.mediaclient",
            "com.reddit.frontpage",
            "com.linkedin.android",
            "com.google.android.apps.bard",
            "ru.sberbankmobile",
            "ru.rostel",
            "com.idamob.tinkoff.android",
            "ru.vtb24.mobilebanking.android",
            "ru.alfabank.mobile.android",
            "ru.ozon.app.android",
            "com.wildberries.ru",
            "ru.yandex.searchplugin",
            "com.vkontakte.android",
        )
    }

    /**
     * rank is the package's index in POPULAR, or Int.MAX_VALUE when it is absent. icon is null
     * when loading it threw.
     */
    data class AppRow(val pkg: String, val label: String, val icon: Drawable?, val rank: Int)

    /**
     * all holds every loaded row in sorted order, and shown is the filtered subset the adapter
     * reads. shown must be reassigned before the adapter is notified.
     */
    private var all: List<AppRow> = emptyList()
    private var shown: List<AppRow> = emptyList()
    // Пакеты, уходящие напрямую (bypass-режим). Пусто = ничего не обходит (всё через Конор).
    private val bypass = HashSet<String>()
    /**
     * True when the stored settings are an allow-list that this screen does not edit. Row toggles
     * are then disabled and the manual card is shown.
     */
    private var manualAllowList = false
    /**
     * Set by any saved change and cleared in onPause once the restart message is sent.
     */
    private var changed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityKonorAppsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        KonorTabbar.bind(this, KonorTabbar.Tab.APPS)

        binding.rvApps.layoutManager = LinearLayoutManager(this)
        binding.rvApps.adapter = adapter

        binding.btnModeSmart.setOnClickListener { setSmart(true) }
        binding.btnModeAll.setOnClickListener { setSmart(false) }
        binding.btnAdvanced.setOnClickListener {
            startActivity(Intent(this, PerAppProxyActivity::class.java))
        }
        // saveBypass stores bypass mode with an empty set and per-app off. The following
        // readPerAppState therefore yields manualAllowList false and hides the manual card.
        binding.btnResetManual.setOnClickListener {
            bypass.clear()
            saveBypass()
            readPerAppState()
            adapter.notifyDataSetChanged()
        }
        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = applyFilter()
        })

        loadApps()
    }

    override fun onResume() {
        super.onResume()
        // A pending restart reported by the manager is folded into changed, so it is sent on the
        // next onPause along with this screen's own edits.
        if (SettingsChangeManager.consumeRestartService()) changed = true
        // Re-read on every resume so the list matches the stored settings after returning from
        // another screen.
        readPerAppState()
        renderMode()
        adapter.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        if (changed) {
            // The flag is cleared before sending, so the next pause only restarts again if
            // something else changed.
            changed = false
            MessageUtil.sendMsg2Service(this, MessageUtil.MSG_STATE_RESTART, "")
        }
    }

    /** Читает текущее состояние per-app из MMKV и выводит из него список "обходящих". */
    private fun readPerAppState() {
        val perApp = MmkvManager.decodeSettingsBool("pref_per_app_proxy", false)
        val bypassMode = MmkvManager.decodeSettingsBool("pref_bypass_apps", false)
        val set = MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set").orEmpty()
        // allow-list = per-app включён, но bypass выключен и список не пуст (настроил вручную).
        manualAllowList = perApp && !bypassMode && set.isNotEmpty()
        bypass.clear()
        // bypass is filled only in bypass mode. For example, per-app on, bypass off and set {a}
        // gives manualAllowList true and an empty bypass.
        if (perApp && bypassMode) bypass.addAll(set)
        binding.cardManual.visibility = if (manualAllowList) View.VISIBLE else View.GONE
    }

    /** Записывает текущий набор bypass: bypass-режим, список = bypass, per_app включён, если список не пуст. */
    private fun saveBypass() {
        // Writing here always switches to bypass mode, replacing any stored allow-list. With an
        // empty set per-app is turned off, so no app skips the tunnel.
        MmkvManager.encodeSettings("pref_bypass_apps", true)
        MmkvManager.encodeSettings("pref_per_app_proxy_set", bypass.toMutableSet())
        MmkvManager.encodeSettings("pref_per_app_proxy", bypass.isNotEmpty())
        changed = true
    }

    private fun setSmart(on: Boolean) {
        // Storing only on an actual change keeps a tap on the already active segment from
        // triggering a restart.
        if (KonorCustomConfig.smartRuEnabled() != on) {
            MmkvManager.encodeSettings("konor_smart_ru", on)
            changed = true
        }
        renderMode()
    }

    private fun renderMode() {
        val smart = KonorCustomConfig.smartRuEnabled()
        paintSegment(binding.btnModeSmart, smart)
        paintSegment(binding.btnModeAll, !smart)
        binding.tvModeHint.text = if (smart)
            "Российские сайты, банки и Госуслуги открываются напрямую, всё остальное — через Конор. Ниже можно выключить Конор для отдельных приложений."
        else
            "Весь трафик идёт через Конор. Если банк или Госуслуги не открываются — включите умный режим."
    }

    private fun paintSegment(tv: android.widget.TextView, active: Boolean) {
        // The inactive segment gets a fully transparent tint, so only the active one shows the
        // yellow fill.
        tv.backgroundTintList = ColorStateList.valueOf(Color.parseColor(if (active) "#F9C64A" else "#00000000"))
        tv.setTextColor(Color.parseColor(if (active) "#1A1300" else "#A9B0D6"))
    }

    private fun loadApps() {
        binding.progressApps.visibility = View.VISIBLE
        lifecycleScope.launch {
            val rows = withContext(Dispatchers.IO) {
                val pm = packageManager
                // The sequence drops this app itself, apps without a launch intent, and system
                // apps not in POPULAR. It then sorts by rank and by lowercased label, so popular
                // apps come first in list order, and the rest tie at Int.MAX_VALUE and fall back
                // to alphabetical order.
                pm.getInstalledApplications(0)
                    .asSequence()
                    .filter { it.packageName != packageName }
                    .filter { pm.getLaunchIntentForPackage(it.packageName) != null } // только запускаемые
                    .filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 || it.packageName in POPULAR }
                    .map { ai ->
                        AppRow(
                            pkg = ai.packageName,
                            label = pm.getApplicationLabel(ai).toString(),
                            icon = runCatching { pm.getApplicationIcon(ai) }.getOrNull(),
                            rank = POPULAR.indexOf(ai.packageName).let { if (it < 0) Int.MAX_VALUE else it },
                        )
                    }
                    .sortedWith(compareBy({ it.rank }, { it.label.lowercase(Locale.ROOT) }))
                    .toList()
            }
            // After withContext returns, the coroutine is back on lifecycleScope's main
            // dispatcher, so views can be touched here.
            all = rows
            binding.progressApps.visibility = View.GONE
            applyFilter()
        }
    }

    private fun applyFilter() {
        // The query is trimmed and lowercased. The label is compared in lowercase, but the package
        // name is matched as stored.
        val q = binding.etSearch.text?.toString()?.trim()?.lowercase(Locale.ROOT).orEmpty()
        shown = if (q.isEmpty()) all else all.filter {
            it.label.lowercase(Locale.ROOT).contains(q) || it.pkg.contains(q)
        }
        adapter.notifyDataSetChanged()
        // Jumps back to the top, since positions in the new shown list no longer match the old
        // ones.
        binding.rvApps.scrollToPosition(0)
    }

    /**
     * This property is initialized when the activity is constructed, so it already exists when
     * onCreate attaches it to the RecyclerView.
     */
    private val adapter = AppsAdapter()

    inner class AppsAdapter : RecyclerView.Adapter<AppsAdapter.VH>() {
        inner class VH(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView = view.findViewById(R.id.ivIcon)
            val name: TextView = view.findViewById(R.id.tvName)
            val state: TextView = view.findViewById(R.id.tvState)
            val sw: SwitchCompat = view.findViewById(R.id.swApp)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_konor_app, parent, false)
            val vh = VH(v)
            // Цвета трека и кружка переключателя: жёлтый трек во включённом состоянии.
            val on = Color.parseColor("#F9C64A")
            // ColorStateList takes the first matching state set. The empty array matches every
            // state, so it must stay last as the unchecked fallback.
            val track = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(on, Color.parseColor("#2A3360")),
            )
            val thumb = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(Color.parseColor("#1A1300"), Color.parseColor("#8A92BE")),
            )
            vh.sw.trackTintList = track
            vh.sw.thumbTintList = thumb
            return vh
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val row = shown[position]
            // через Конор? = пакет НЕ в bypass-списке (при allow-list — не наш случай, тумблер нейтральный).
            val viaKonor = !manualAllowList && row.pkg !in bypass
            holder.icon.setImageDrawable(row.icon)
            holder.name.text = row.label
            holder.state.text = when {
                manualAllowList -> "ручная настройка"
                viaKonor -> "через Конор"
                else -> "напрямую"
            }
            // Green marks only apps routed through Konor. Direct apps and all apps in manual mode
            // show the neutral grey.
            holder.state.setTextColor(Color.parseColor(if (viaKonor) "#7EE2A0" else "#8A92BE"))
            holder.sw.isChecked = viaKonor
            holder.sw.isEnabled = !manualAllowList
            holder.itemView.contentDescription = "${row.label}, ${holder.state.text}"
            // The listener is replaced on each bind and captures that bind's row. A tap flips
            // membership in bypass, stores it, and rebinds this one position to update the switch
            // and the label.
            holder.itemView.setOnClickListener {
                if (manualAllowList) return@setOnClickListener
                if (row.pkg in bypass) bypass.remove(row.pkg) else bypass.add(row.pkg)
                saveBypass()
                notifyItemChanged(holder.bindingAdapterPosition)
            }
        }

        override fun getItemCount() = shown.size
    }
}
