package com.belvetec.ang.ui.consumer

import android.graphics.Color
import android.content.res.ColorStateList
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.OvershootInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belvetec.ang.R
import com.belvetec.ang.databinding.ActivityConsumerMainBinding
import com.belvetec.ang.extension.toast
import com.belvetec.ang.handler.V2RayServiceManager
import kotlinx.coroutines.launch

/**
 * Consumer main screen. The leash is the connect control: a drag-knob with the paw
 * at its tip.
 */
class ConsumerMainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityConsumerMainBinding

    /** Re-entrancy guard for [endGuest]. */
    private var endingGuest = false

    /** Last committed knob position as a state fraction (0 = parked … 1 = leashed). */
    private var leashFrac = -1f

    private fun startGuest() {
        binding.progressBar.visibility = View.VISIBLE
        binding.btnGuest.isEnabled = false
        lifecycleScope.launch {
            try {
                KonorGuest.start(this@ConsumerMainActivity)
                toast("Гостевой доступ на 30 минут: работают только Telegram и браузер")
                updateAuthState()
                // Connects only when disconnected, so an active connection is not toggled off.
                if (getVpnState() == VpnState.DISCONNECTED) {
                    handleConnectToggle()
                }
            } catch (e: KonorGuest.GuestError) {
                toast(e.message ?: "Гостевой доступ сейчас недоступен")
            } catch (e: Exception) {
                toast("Гостевой доступ сейчас недоступен. Войдите по почте.")
            } finally {
                binding.progressBar.visibility = View.GONE
                binding.btnGuest.isEnabled = true
            }
        }
    }

    private fun endGuest(message: String) {
        // Keeps nested calls from stopping the service or clearing the guest session twice.
        if (endingGuest) return
        endingGuest = true
        if (getVpnState() == VpnState.CONNECTED || getVpnState() == VpnState.CONNECTING) {
            V2RayServiceManager.stopVService(this)
        }
        KonorGuest.clear(this)
        toast(message)
        updateAuthState()
        endingGuest = false
    }

    /**
     * Paint the leash for a state: fill, paw, label and knob position.
     */
    private fun renderLeash(state: VpnState) {
        val fill = when (state) {
            VpnState.CONNECTED -> "#1E4D33"
            VpnState.ERROR -> "#4A1F2A"
            VpnState.CONNECTING, VpnState.DISCONNECTING -> "#2B2F5A"
            else -> "#1A2147"
        }
        binding.btnConnect.backgroundTintList = ColorStateList.valueOf(Color.parseColor(fill))
        binding.ivConnectIcon.setImageResource(R.drawable.ic_paw_24dp)
        binding.btnConnect.contentDescription =
            if (state == VpnState.CONNECTED) "Отключить" else "Подключить"

        val target = when (state) {
            VpnState.CONNECTED -> 1f
            VpnState.CONNECTING, VpnState.DISCONNECTING -> 0.5f
            else -> 0f
        }
        // Keep the label clear of the edge the paw occupies.
        val labelPad: Pair<Int, Int> = when (state) {
            // The wide 60 dp padding goes on the side where the paw rests.
            VpnState.CONNECTED -> dp(12) to dp(60)
            VpnState.CONNECTING, VpnState.DISCONNECTING -> dp(12) to dp(12)
            // DISCONNECTED and ERROR both have the paw parked at the left.
            else -> dp(60) to dp(12)
        }
        binding.tvConnectLabel.apply {
            setPadding(labelPad.first, 0, labelPad.second, 0)
            setTextColor(
                Color.parseColor(
                    when (state) {
                        VpnState.CONNECTED -> "#BFF3D0"
                        VpnState.ERROR -> "#FFB3BE"
                        else -> "#C9CEEA"
                    }
                )
            )
            text = leashLabel(state)
            alpha = if (target != 0.5f) 1f else 0f // hidden while the paw is mid-way
        }

        // leashFrac starts at -1, so the first render always animates; later renders with the same
        // target leave a running or finished animation alone.
        if (target == leashFrac) return
        leashFrac = target
        // Posted so the animation runs after layout, once the button and knob widths are measured;
        // before layout knobTravel() would be 0.
        binding.btnConnect.post { animateKnob(target) }
    }

    /** The label shown on the leash for a state — see [renderLeash]. */
    private fun leashLabel(state: VpnState): String = when (state) {
        VpnState.DISCONNECTED -> "Включить VPN  →"
        VpnState.ERROR -> "Ещё раз  →"
        VpnState.CONNECTING -> "Подключаемся…"
        VpnState.CONNECTED -> "Подключено  " + binding.tvTimer.text
        VpnState.DISCONNECTING -> "Отключаемся…"
    }

    /** How far the knob may travel: parked at the left edge, to the right edge when on. */
    private fun knobTravel(): Float {
        val width = binding.btnConnect.width
        // Example at density 1: a 300 px button and a 50 px knob give 300 − 50 − 10 = 240 px. The
        // result is never negative.
        return (width - binding.leashKnob.width - dp(10)).toFloat().coerceAtLeast(0f)
    }

    private fun animateKnob(frac: Float) {
        binding.leashKnob.animate()
            .translationX(knobTravel() * frac)
            .setDuration(480)
            .setInterpolator(OvershootInterpolator(1.3f))
            .start()
    }

    /**
     * Drag the knob along the leash: it follows the finger, and on release it toggles the
     * connection past 60% (below 40% when leaving the disconnected side), otherwise it
     * springs back.
     */
    private fun setupLeashDrag() {
        val touchSlop = ViewConfiguration.get(this).scaledTouchSlop
        var downX = 0f
        var startTranslation = 0f
        var dragging = false
        binding.btnConnect.setOnTouchListener { v, event ->
            val knob = binding.leashKnob
            // At least 1 so the division into frac on release never divides by zero.
            val travel = knobTravel().coerceAtLeast(1f)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    startTranslation = knob.translationX
                    dragging = false
                    // Stops any running knob animation so the drag starts from where the knob is
                    // now.
                    knob.animate().cancel()
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = event.x - downX
                    val horizontal = Math.abs(dx) > touchSlop
                    // A drag starts only after horizontal movement passes the touch slop, and only
                    // while the view is clickable.
                    if (!dragging && horizontal && v.isClickable) dragging = true
                    if (dragging) {
                        knob.translationX = (startTranslation + dx).coerceIn(0f, travel)
                    }
                    true
                }

                MotionEvent.ACTION_UP -> {
                    if (!dragging) {
                        // Taps go through performClick so the click listener and accessibility
                        // still handle them.
                        v.performClick() // a plain tap goes through the regular click
                        return@setOnTouchListener true
                    }
                    val frac = knob.translationX / travel
                    // From DISCONNECTED the knob must pass 60% of travel to connect; from any
                    // other state it must be dragged back below 40% to toggle.
                    val commit = if (getVpnState() == VpnState.DISCONNECTED) frac > 0.6f else frac < 0.4f
                    // Springs back to the last committed position; before the first render
                    // leashFrac is -1, which is clamped to 0.
                    if (commit) handleConnectToggle() else animateKnob(leashFrac.coerceAtLeast(0f))
                    true
                }

                MotionEvent.ACTION_CANCEL -> {
                    animateKnob(leashFrac.coerceAtLeast(0f))
                    true
                }

                else -> false
            }
        }
    }

    /** Place the world's ground line above the bottom stack. */
    private fun placeWorldGround() {
        val world = binding.worldView
        if (world.width == 0 || world.height == 0) return
        // Scale from a 390×844 reference. A 780×1688 view gives s = 2, so the ground sits 268 px
        // above the bottom stack's top.
        val s = minOf(world.width / 390f, world.height / 844f)
        // Ground in the world view's own coordinates.
        world.setGroundY(binding.bottomStack.top - world.top - s * 134f)
        // Re-seat the knob at its logical position.
        if (leashFrac >= 0f) binding.leashKnob.translationX = knobTravel() * leashFrac
    }

    fun updateTodayTraffic() {
        val metrics = KonorWalks.updateToday(this)
        KonorWalks.recordToday(this, metrics)
        binding.tvTodayValue.text = KonorWalks.walkText(metrics)
    }
}
