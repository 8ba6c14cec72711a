/*
 * Replaces the progress spinner with the auth-waiting layout. GONE also frees the spinner's space
 * in the layout.
 */
package com.belvetec.ang.ui.consumer

import android.view.View

private fun ConsumerMainActivity.showAuthWaiting() {
    binding.progressBar.visibility = View.GONE
    binding.layoutAuthWaiting.visibility = View.VISIBLE
}
