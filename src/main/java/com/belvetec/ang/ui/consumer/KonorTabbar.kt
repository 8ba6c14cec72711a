package com.belvetec.ang.ui.consumer

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout

import com.belvetec.ang.R

/**
 * Нижняя панель из 4 вкладок — общая для публичных экранов клиента.
 *
 *   • «Главная»   → [ConsumerMainActivity].
 *   • «Локации»   → [LocationsActivity].
 *   • «Приложения» → [KonorAppsActivity].
 *   • «Поддержка» → [WalksActivity].
 *
 * Подключение самой панели и вычисление активной вкладки — через этот объект.
 */
object KonorTabbar {

    /**
     * WALKS and SUPPORT both map to the single support tab.
     */
    enum class Tab { HOME, LOCATIONS, APPS, WALKS, SUPPORT }

    /**
     * Привязать кнопки навигации. Вызывать после `setContentView` в каждой Activity,
     * у которой в разметке есть панель вкладок.
     *
     * @param current какая вкладка сейчас открыта — на ней клик не делает переход.
     */
    fun bind(activity: Activity, current: Tab) {
        // Screens without the tab bar in their layout are skipped silently.
        val bar = activity.findViewById<View>(R.id.konorTabbar) ?: return
        val tabHome = bar.findViewById<LinearLayout>(R.id.tabHome)
        val tabLocations = bar.findViewById<LinearLayout>(R.id.tabLocations)
        val tabApps = bar.findViewById<LinearLayout>(R.id.tabApps)
        val tabSupport = bar.findViewById<LinearLayout>(R.id.tabSupport)

        // Подсвечиваем текущую вкладку — селектор цвета завязан на isActivated.
        tabHome.isActivated = current == Tab.HOME
        tabLocations.isActivated = current == Tab.LOCATIONS
        tabApps.isActivated = current == Tab.APPS
        // The support tab is highlighted for both WALKS and SUPPORT.
        tabSupport.isActivated = current == Tab.WALKS || current == Tab.SUPPORT

        tabHome.setOnClickListener {
            if (current != Tab.HOME) goTo(activity, ConsumerMainActivity::class.java)
        }
        tabLocations.setOnClickListener {
            if (current != Tab.LOCATIONS) goTo(activity, LocationsActivity::class.java)
        }
        tabApps.setOnClickListener {
            if (current != Tab.APPS) goTo(activity, KonorAppsActivity::class.java)
        }
        tabSupport.setOnClickListener {
            // From SUPPORT a click still navigates to WalksActivity; only WALKS counts as already
            // being there.
            if (current != Tab.WALKS) goTo(activity, WalksActivity::class.java)
        }
    }

    // Переход по вкладке. SINGLE_TOP и REORDER_TO_FRONT поднимают уже открытый
    // экран наверх стека вместо создания копии.
    // Текущий экран (кроме главного) закрывается, анимация перехода отключена.
    private fun goTo(activity: Activity, target: Class<out Activity>) {
        activity.startActivity(
            Intent(activity, target).setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
        )
        // The main screen stays in the back stack as the root; other tab screens are finished so
        // they do not pile up.
        if (activity !is ConsumerMainActivity) activity.finish()
        // Must follow startActivity/finish to suppress the transition animation.
        activity.overridePendingTransition(0, 0)
    }
}
