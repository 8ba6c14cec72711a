/*
 * Makes the stored subscriptions match the given targets by URL. Managed subscriptions with
 * unwanted URLs are removed, missing targets are added, and entries with changed remarks or
 * auto-update off are rewritten. Each matched subscription is then refreshed, and the sum of the
 * server counts from those refreshes is returned. Afterwards the earlier selection is restored by
 * remarks, and auto-selection and the update schedule run last.
 */
package com.belvetec.ang.ui.consumer

import com.belvetec.ang.dto.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import java.util.UUID

internal fun ConsumerMainActivity.syncTargetsToStorage(targets: List<ConsumerMainActivity.SubscriptionTarget>): Int {
    val wantedUrls = targets.map { it.url }.toSet()
    // The selected server's remarks and subscription are read before anything is removed or
    // refreshed, so the same server can be found again by remarks afterwards.
    val selectedRemarks = MmkvManager.decodeServerConfig(
        MmkvManager.getSelectServer().orEmpty()
    )?.remarks
    val selectedSubId = MmkvManager.decodeServerConfig(MmkvManager.getSelectServer().orEmpty())?.subscriptionId.orEmpty()
    // Subscriptions that are not managed are never removed here, even when their URL is not among
    // the targets.
    MmkvManager.decodeSubscriptions()
        .filter { isManagedKonorSubscription(it.subscription) && it.subscription.url !in wantedUrls }
        .forEach { MmkvManager.removeSubscription(it.guid) }
    var servers = 0
    targets.forEach { target ->
        var sub = MmkvManager.decodeSubscriptions()
            .firstOrNull { it.subscription.url == target.url }
        if (sub == null) {
            val guid = UUID.randomUUID().toString()
            MmkvManager.encodeSubscription(
                guid,
                SubscriptionItem(
                    remarks = target.remarks,
                    url = target.url,
                    enabled = true,
                    autoUpdate = true,
                )
            )
            // The entry is re-read to get the stored item; if it is not found, this target
            // contributes no servers.
            sub = MmkvManager.decodeSubscriptions().firstOrNull { it.guid == guid }
        } else if (sub.subscription.remarks != target.remarks || !sub.subscription.autoUpdate) {
            MmkvManager.encodeSubscription(
                sub.guid,
                sub.subscription.copy(remarks = target.remarks, autoUpdate = true)
            )
            sub = sub.guid.let { guid -> MmkvManager.decodeSubscriptions().firstOrNull { it.guid == guid } }
        }
        sub?.let { servers += AngConfigManager.updateConfigViaSub(it) }
    }
    if (!selectedRemarks.isNullOrBlank()) {
        // A server with matching remarks in the selected server's own subscription wins; otherwise
        // the first one anywhere, when several share them.
        (MmkvManager.decodeServerList(selectedSubId) + MmkvManager.decodeAllServerList()).firstNotNullOfOrNull { guid ->
            guid.takeIf {
                MmkvManager.decodeServerConfig(it)?.remarks == selectedRemarks
            }
        }?.let { MmkvManager.setSelectServer(it) }
    }
    // targets must not be empty, because first() throws on an empty list.
    val firstGuid = MmkvManager.decodeSubscriptions()
        .firstOrNull { it.subscription.url == targets.first().url }?.guid
    KonorAutoSelect.ensure(firstGuid)
    scheduleAutoUpdate()
    return servers
}
