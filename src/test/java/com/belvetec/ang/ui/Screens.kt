package com.belvetec.ang.ui

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belvetec.ang.BuildConfig
import com.belvetec.ang.UiSteps.app
import com.belvetec.ang.dto.ProfileItem
import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.consumer.KonorApiClient
import com.belvetec.ang.util.MessageUtil
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared steps of the screen tests: what a user or the host has already done before the test. */

/** Onboarding passed and this version's "what's new" seen: the main screen opens on its own. */
fun returningUser() {
    KonorApiClient.setOnboardingDone(app)
    app.getSharedPreferences("konor_whats_new", Context.MODE_PRIVATE).edit()
        .putInt("seen_version_code", BuildConfig.VERSION_CODE).apply()
}

/** A subscription with share-link servers as the importer leaves them; returns its id. */
fun seedServers(remarks: String, vararg servers: Triple<String, String, Int>): String {
    val subId = "sub-" + remarks.hashCode()
    MmkvManager.encodeSubscription(subId, SubscriptionItem(remarks, "https://sub.primary-host.example/$subId"))
    servers.forEach { (name, host, port) ->
        MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.VLESS).apply {
            subscriptionId = subId; this.remarks = name; server = host; serverPort = "$port"
        })
    }
    return subId
}

fun guidOf(remarks: String) = MmkvManager.decodeAllServerList().first { MmkvManager.decodeServerConfig(it)?.remarks == remarks }

/** How many "restart the core" messages went to the service. */
fun restarts() = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
    .count { it.action == MessageUtil.ACTION_SERVICE && it.getIntExtra(MessageUtil.EXTRA_KEY, 0) == MessageUtil.MSG_STATE_RESTART }

/** The list's rows after a layout pass. */
fun RecyclerView.rows(): List<View> {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 4000)
    return (0 until childCount).map { getChildAt(it) }.filter { getChildAdapterPosition(it) != RecyclerView.NO_POSITION }
        .sortedBy { getChildAdapterPosition(it) }
}

fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

inline fun <reified T : View> View.first(): T = all().first { it is T } as T

fun View.texts(): List<String> = all().mapNotNull { (it as? android.widget.TextView)?.text?.toString() }

fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

/** Picks item [i] of the latest dialog's choice list. */
fun Dialog.choose(i: Int) {
    val list = (this as AlertDialog).listView
    list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
}

/** An installed app the launcher can start. */
fun installApp(pkg: String, label: String) {
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    val cn = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(cn)
    pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}
