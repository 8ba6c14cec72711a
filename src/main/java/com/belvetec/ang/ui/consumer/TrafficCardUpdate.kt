/*
 * Shows the traffic card with download plus upload bytes against the header quota, or against the
 * fallback when that quota isn't positive.
 */
package com.belvetec.ang.ui.consumer

import android.view.View

internal fun ConsumerMainActivity.updateTrafficCard(
    headers: KonorApiClient.SubHeaderInfo,
    fallbackTotalBytes: Long,
) {
    val usedBytes = headers.downloadBytes + headers.uploadBytes
    val totalBytes = if (headers.totalBytes > 0) headers.totalBytes else fallbackTotalBytes

    binding.cardTraffic.visibility = View.VISIBLE

    // Bytes per GiB
    val usedGb = usedBytes / 1_073_741_824.0

    if (totalBytes > 0) {
        val totalGb = totalBytes / 1_073_741_824.0
        // For example, 5 GiB used of 20 GiB gives 25, and usage past the quota clamps to 100.
        val percent = (usedBytes.toDouble() / totalBytes * 100).toInt().coerceIn(0, 100)
        binding.pbTraffic.progress = percent
        binding.tvTrafficInfo.text = "%.1f ГБ из %.0f ГБ".format(usedGb, totalGb)
    } else {
        // With no positive quota, the bar stays empty and the total shows as infinite.
        binding.pbTraffic.progress = 0
        binding.tvTrafficInfo.text = "%.1f ГБ из ∞".format(usedGb)
    }
}
