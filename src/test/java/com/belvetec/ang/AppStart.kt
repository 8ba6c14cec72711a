package com.belvetec.ang

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belvetec.ang.ui.consumer.ConsumerMainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): opens the launcher activity in Robolectric with the backend stand-in
 * up, then the screen it starts on top, and prints the texts each one shows. Not part of the suite
 * (its name matches no test pattern); run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart : KonorTest() {
    @Test
    fun start() {
        val main = Robolectric.buildActivity(ConsumerMainActivity::class.java).setup().get()
        waitUntil { true }
        val next = shadowOf(main).nextStartedActivity
        if (next != null) {
            val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            show(Robolectric.buildActivity(cls, next).setup().get())
        }
        show(main)
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        print(activity.window.decorView)
    }

    private fun print(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text.toString().replace('\n', ' '))
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i))
    }
}
