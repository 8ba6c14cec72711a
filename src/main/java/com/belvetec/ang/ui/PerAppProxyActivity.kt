/*
 * Lets the user choose which installed apps the per-app proxy covers, with two switches for
 * turning it on and for bypass mode. Each switch change and each list tap writes straight to MMKV
 * settings and raises the restart flag in SettingsChangeManager. onPause consumes that flag and
 * sends one restart message to the service. The app list loads on the IO dispatcher after the
 * layout is set, so it stays empty until loading finishes, and saved checks are then restored row
 * by row.
 */
package com.belvetec.ang.ui

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsChangeManager
import com.belvetec.ang.util.MessageUtil
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Выбор приложений для per-app proxy: включение, режим обхода и отмеченные приложения.
 * Любое изменение поднимает флаг перезапуска (SettingsChangeManager); уходя с экрана, он перезапускает ядро.
 */
class PerAppProxyActivity : AppCompatActivity() {

    // Установленные приложения: пакет → название, по названию.
    private var apps: List<Pair<String, String>> = emptyList()
    /**
     * Package names that are checked now. It is seeded from the saved set in onCreate and written
     * back whole on every tap, so it is what gets stored.
     */
    private val selected = HashSet<String>()
    private lateinit var list: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before any rows exist so that the checks restored after loading match saved state.
        // A missing set becomes empty.
        selected.addAll(MmkvManager.decodeSettingsStringSet("pref_per_app_proxy_set").orEmpty())
        // 16 dp in pixels, truncated. For example, density 2.5 gives 40 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val perApp = switch("Настроить по приложениям", "pref_per_app_proxy")
        val bypass = switch("Отмеченные — напрямую, мимо Конора", "pref_bypass_apps")
        list = ListView(this).apply { choiceMode = ListView.CHOICE_MODE_MULTIPLE }
        // ListView flips the row's checked state before it calls this listener, so isItemChecked
        // already returns the new state.
        list.setOnItemClickListener { _, _, position, _ ->
            val pkg = apps[position].first
            if (list.isItemChecked(position)) selected.add(pkg) else selected.remove(pkg)
            MmkvManager.encodeSettings("pref_per_app_proxy_set", selected)
            SettingsChangeManager.setRestartService()
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
            addView(perApp)
            addView(bypass)
            // Height 0 with weight 1 gives the list all the space left under the two switches.
            addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })

        // Only the package query runs off the main thread, so apps and the adapter are assigned on
        // main.
        lifecycleScope.launch {
            apps = withContext(Dispatchers.IO) {
                // The app's own package is excluded. Labels are lowercased with Locale.ROOT so
                // case does not split the order: "alpha" sorts before "Beta".
                packageManager.getInstalledApplications(0)
                    .filter { it.packageName != packageName }
                    .map { it.packageName to packageManager.getApplicationLabel(it).toString() }
                    .sortedBy { it.second.lowercase(Locale.ROOT) }
            }
            list.adapter = ArrayAdapter(this@PerAppProxyActivity,
                android.R.layout.simple_list_item_multiple_choice, apps.map { it.second })
            // Checks are restored by index once the adapter exists. A saved package that is no
            // longer installed has no row but stays in selected and in storage.
            apps.forEachIndexed { i, app -> list.setItemChecked(i, app.first in selected) }
        }
    }

    override fun onPause() {
        super.onPause()
        // Один перезапуск за визит, как у KonorAppsActivity.
        if (SettingsChangeManager.consumeRestartService()) MessageUtil.sendMsg2Service(this, MessageUtil.MSG_STATE_RESTART, "")
    }

    /**
     * Builds a switch bound to one boolean setting, with false as the default.
     */
    private fun switch(title: String, key: String) = SwitchCompat(this).apply {
        text = title
        setTextColor(ContextCompat.getColor(context, R.color.konor_text_primary))
        // Set before the listener is attached, so the initial value is not saved again and does
        // not raise the restart flag.
        isChecked = MmkvManager.decodeSettingsBool(key, false)
        setOnCheckedChangeListener { _, on ->
            MmkvManager.encodeSettings(key, on)
            SettingsChangeManager.setRestartService()
        }
    }
}
