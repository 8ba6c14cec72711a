/*
 * Checks the first launch in Robolectric. With no onboarding recorded, the main screen starts
 * OnboardingActivity over itself, keeps its own two sign-in buttons visible beneath it and hides
 * the connect button.
 */
package com.belvetec.ang

import android.view.View
import com.belvetec.ang.ui.consumer.ConsumerMainActivity
import com.belvetec.ang.ui.consumer.OnboardingActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest : KonorTest() {
    @Test
    fun firstLaunchShowsOnboardingOverTheSignInButtons() {
        val activity = Robolectric.buildActivity(ConsumerMainActivity::class.java).setup().get()
        // nextStartedActivity takes the first intent that setup() queued. If no start was queued
        // it returns null, and reading component from it throws.
        assertEquals(OnboardingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals(View.VISIBLE, activity.binding.btnTelegramLogin.visibility)
        assertEquals(View.VISIBLE, activity.binding.btnEmailLogin.visibility)
        assertEquals(View.GONE, activity.binding.btnConnect.visibility)
    }
}
