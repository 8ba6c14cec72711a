package com.belvetec.ang.ui.consumer

import android.animation.ArgbEvaluator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.belvetec.ang.R
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The whole "connection world" on one canvas: the connection status drives
 * the sky and planet, the dog sits on top. The planet rotates at a speed
 * derived from throughput, clouds drift in the daytime modes. Animation is
 * driven by elapsed time, so its speed doesn't depend on the refresh rate.
 */
class KonorWorldView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    enum class Mode { SIT, DAWN, RUN, SNIFF, SLEEP }

    /**
     * Each pose is decoded on the first frame that needs it, not at construction.
     */
    private val sit by lazy { decode(R.drawable.konor_sit) }
    private val run by lazy { decode(R.drawable.konor_run) }
    private val sniff by lazy { decode(R.drawable.konor_sniff) }
    private val sleep by lazy { decode(R.drawable.konor_sleep) }
    private val jump by lazy { decode(R.drawable.konor_jump) }

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val bmp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
    private val zPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // If the font can't be loaded, the bold default is used.
        typeface = runCatching { ResourcesCompat.getFont(context, R.font.unbounded_bold) }.getOrNull()
            ?: Typeface.DEFAULT_BOLD
        color = Color.parseColor("#C9CEEA")
    }
    private val path = Path()
    private val src = Rect()
    private val dst = RectF()
    private val lid = RectF()

    private var mode = Mode.SIT
    private var modeSince = 0L
    private var jumpStart = 0L
    private var bubble: String? = null
    private var speedMbps = 0f

    // Where the dog's feet are, in view pixels; set by the owner. Everything
    // is anchored to this. Until it is set (<= 0), a fraction of the view
    // height is used instead.
    var groundY = -1f
        set(value) {
            field = value
            invalidate()
        }

    private val hearts = ArrayList<FloatArray>() // x, birth (uptime ms)
    private var petBubble: String? = null
    private var petBubbleUntil = 0L
    var onPet: (() -> Unit)? = null

    // Persistent, time-based scene state.
    private var lastFrameMs = 0L
    private var planetAngle = 0f          // degrees
    private var skyCur = SKY.getValue(Mode.SIT)
    private var planetCur = PLANET.getValue(Mode.SIT)
    private var sunCur = 1f               // sun position: 0 = high in the sky, 1 = below the view
    private var moonCur = 0f              // moon position: 0 = high in the sky, 1 = below the view
    private var nightCur = 1f             // stars visibility
    private var dayCur = 0f               // clouds visibility

    init {
        isClickable = true
    }

    /** True in the daytime modes. */
    val isDay: Boolean get() = mode == Mode.RUN || mode == Mode.SNIFF

    /** Sky color the scene is blending toward. */
    val targetSkyColor: Int get() = SKY.getValue(mode)

    fun setMode(newMode: Mode) {
        // Setting the same mode again does not restart the settle timer.
        if (newMode == mode) return
        mode = newMode
        // modeSince starts the 3 s settle period before frameDelay drops to the slow rate.
        modeSince = SystemClock.uptimeMillis()
        invalidate()
    }

    fun setSpeedBytesPerSec(bytesPerSec: Long) {
        // Bytes per second to megabits per second.
        speedMbps = bytesPerSec * 8f / 1_000_000f
    }

    fun setBubble(msg: String?) {
        bubble = msg
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val now = SystemClock.uptimeMillis()
        // The first frame after start or a visibility change gets dt = 0. Otherwise dt is capped
        // at 0.1 s, so a late frame advances the animations by at most 100 ms instead of jumping.
        val dt = if (lastFrameMs == 0L) 0f else min(0.1f, (now - lastFrameMs) / 1000f)
        lastFrameMs = now
        // Wrapped at an hour so a Float keeps millisecond steps after weeks of uptime.
        val t = (now % 3_600_000L) / 1000f

        stepScene(dt)

        val w = width.toFloat()
        val h = height.toFloat()
        val s = scale()
        // Ground level set by the owner; constant fraction as a fallback.
        val g = if (groundY > 0f) groundY else h * 0.62f
        val cx = w / 2f

        // --- Sky + everything across the whole backdrop ---
        canvas.drawColor(skyCur)
        drawStars(canvas, t, w, g, s)
        drawMoon(canvas, w, g, s)
        drawSun(canvas, w, g, s)
        drawClouds(canvas, t, w, s)
        drawStreaks(canvas, t, w, g, s)

        // --- Planet: the surface you run on, rotation = speed ---
        drawPlanet(canvas, t, cx, g, s)

        // --- The dog ---
        drawDog(canvas, now, t, cx, g, s)

        // --- Effects & bubbles (over everything) ---
        drawHearts(canvas, now, cx, g, s)
        drawBubble(canvas, now, t, cx, g, s)

        // Keep redrawing while visible: full rate while something moves,
        // a slower rate once an idle mode has settled.
        if (windowVisibility == VISIBLE && isShown) {
            // Other invalidate() calls also run onDraw. Removing the pending runnable first keeps
            // at most one scheduled frame.
            removeCallbacks(nextFrame)
            postDelayed(nextFrame, frameDelay(now))
        }
    }

    private val nextFrame = Runnable { invalidate() }

    /** Delay until the next frame. */
    private fun frameDelay(now: Long): Long {
        val idle = mode == Mode.SIT || mode == Mode.SLEEP
        val settled = now - modeSince >= SETTLE_MS
        val quiet = now - jumpStart >= JUMP_MS
        // The fast rate is kept unless an idle mode has held for 3 s, the hop is over and no
        // hearts remain.
        if (!idle || !settled || !quiet || hearts.isNotEmpty()) return FRAME_MS
        return CALM_FRAME_MS
    }

    /**
     * The scene is laid out for a 390×844 reference. The smaller ratio wins so the scene fits both
     * dimensions, with a floor of 0.5. For example, 1080×2340 gives min(2.77, 2.77) ≈ 2.77.
     */
    private fun scale() = (width / 390f).coerceAtMost(height / 844f).coerceAtLeast(0.5f)

    // --- Scene state --------------------------------------------------------

    private fun stepScene(dt: Float) {
        // Colors: smooth blend toward target.
        val t = if (dt == 0f) 1f else 1f - exp(-dt / 0.45f)
        skyCur = lerpColor(skyCur, SKY.getValue(mode), t)
        planetCur = lerpColor(planetCur, PLANET.getValue(mode), t)
        val t2 = if (dt == 0f) 1f else 1f - exp(-dt / 0.6f)
        // The map defaults put the sun below the view, the moon high, full stars and no clouds.
        // These match the night targets in SUN, MOON, NIGHT and DAY.
        sunCur += ((SUN[mode] ?: 1f) - sunCur) * t2
        moonCur += ((MOON[mode] ?: 0f) - moonCur) * t2
        nightCur += ((NIGHT[mode] ?: 1f) - nightCur) * t
        dayCur += ((DAY[mode] ?: 0f) - dayCur) * t

        // Planet rotation: run = speed-derived, dawn/sniff = fixed drift, else still.
        val period = when (mode) {
            // This is seconds per full turn. 0 Mbps gives 16 s, 50 Mbps gives 9.25 s, and from 100
            // Mbps up it is clamped to 2.5 s.
            Mode.RUN -> kotlin.math.max(2.5f, 16f - speedMbps * 0.135f)
            Mode.SNIFF -> 90f
            Mode.DAWN -> 22f
            else -> 0f
        }
        // The angle decreases, so the surface turns counterclockwise. The remainder keeps it
        // within (−360, 360). In SIT and SLEEP the angle is kept, not reset.
        if (period > 0f) planetAngle = (planetAngle - dt * 360f / period) % 360f
    }

    private val argb = ArgbEvaluator()
    private fun lerpColor(a: Int, b: Int, f: Float): Int =
        if (a == b) b else argb.evaluate(f, a, b) as Int

    // --- Backdrop elements --------------------------------------------------

    // Twinkle by time: positions are normalized ([0,1] of sky width/height) so
    // the whole field scales with the backdrop on any screen.
    private fun drawStars(c: Canvas, t: Float, w: Float, g: Float, s: Float) {
        // Below 0.02 the stars would be nearly invisible, so the loop is skipped.
        if (nightCur < 0.02f) return
        for (star in STARS) {
            val twink = 0.25f + 0.75f * (0.5f + 0.5f * sin(TAU * t / star[3] + star[4]))
            fill.color = if (star[5] > 0f) ACCENT else Color.WHITE
            fill.alpha = (255 * nightCur * twink).toInt()
            c.drawCircle(star[0] * w, star[1] * g, star[2] * s, fill)
        }
        fill.alpha = 255
    }

    // Moon and sun slide vertically between a point high in the sky and a
    // point below the bottom of the view: the night modes raise the moon,
    // the day modes the sun.
    private fun drawMoon(c: Canvas, w: Float, g: Float, s: Float) {
        val x = w - 64f * s
        // moonCur 0 puts the moon 150·s below the top. At 1 it is 60·s below the bottom edge,
        // hidden.
        val y = lerp(150f * s, height + 60f * s, moonCur)
        fill.color = MOON_FACE
        c.drawCircle(x, y, 26f * s, fill)
        fill.color = MOON_CRATER
        c.drawCircle(x - 10f * s, y + 6f * s, 3.5f * s, fill)
        c.drawCircle(x - 2f * s, y + 16f * s, 2.5f * s, fill)
        // Crescent: knock a sky-colored bite out.
        fill.color = skyCur
        // The bite uses the current blended sky color, so the moon must be drawn after drawColor.
        // The sun is drawn after the moon and covers it where they overlap.
        c.drawCircle(x + 12f * s, y - 10f * s, 24f * s, fill)
    }

    private fun drawSun(c: Canvas, w: Float, g: Float, s: Float) {
        val x = w - 72f * s
        val y = lerp(150f * s, height + 80f * s, sunCur)
        fill.color = SUN_GLOW
        fill.alpha = 115
        c.drawCircle(x, y, 46f * s, fill)
        fill.alpha = 255
        fill.color = ACCENT
        c.drawCircle(x, y, 32f * s, fill)
    }

    private fun drawClouds(c: Canvas, t: Float, w: Float, s: Float) {
        if (dayCur < 0.02f) return
        fill.color = Color.WHITE
        fill.alpha = (230 * dayCur).toInt()
        for (cloud in CLOUDS) {
            // Normalized x (of sky width), drifting right to left and wrapping around.
            val span = w + 200f * s
            // Kotlin's % keeps the sign of the dividend, and the drift term grows without bound.
            // Adding span and taking % again keeps the value in [0, span). Subtracting 100·s lets
            // a cloud start and end 100·s off either edge.
            val x = (((cloud[0] * span - t * 13f * s) % span) + span) % span - 100f * s
            val y = cloud[1] * s
            val k = cloud[2] * s
            // A few overlapping blobs per cloud.
            c.drawOval(dst.apply { set(x - 46f * k, y - 16f * k, x + 46f * k, y + 16f * k) }, fill)
            c.drawCircle(x - 18f * k, y - 10f * k, 18f * k, fill)
            c.drawCircle(x + 10f * k, y - 16f * k, 22f * k, fill)
        }
        fill.alpha = 255
    }

    private fun drawStreaks(c: Canvas, t: Float, w: Float, g: Float, s: Float) {
        // Speed streaks only while running or coasting through dawn.
        val coast = mode == Mode.RUN || mode == Mode.DAWN
        // DAWN's DAY target is 0.25, so streaks still appear once the blend passes 0.1. In RUN
        // they fade in with dayCur.
        if (!coast || dayCur < 0.1f) return
        // 0 Mbps gives 1.5 s per pass and 100 Mbps gives 0.4 s. At about 104.5 Mbps and above it
        // is clamped to 0.35 s.
        val period = if (mode == Mode.DAWN) 1.6f else kotlin.math.max(0.35f, 1.5f - speedMbps * 0.011f)
        stroke.color = Color.WHITE
        stroke.strokeWidth = 3f * s
        for (i in 0 until 6) {
            // The 0.37 offsets spread the six streaks across the cycle so they don't move in step.
            val phase = ((t / period) + i * 0.37f) % 1f
            val x = w + 20f * s - phase * (w + 140f * s)
            val y = g - (60f + i * 26f) * s
            val fade = sin(phase * Math.PI.toFloat())
            stroke.alpha = (200 * fade * dayCur).toInt().coerceIn(0, 255)
            c.drawLine(x, y, x + 80f * s, y, stroke)
        }
        stroke.alpha = 255
    }

    // The planet is a large circle whose top sits at the ground line; features
    // are drawn rotated, so the surface rolls under the dog's feet.
    private fun drawPlanet(c: Canvas, t: Float, cx: Float, g: Float, s: Float) {
        val r = 330f * s
        // The center sits r below the ground line, so the circle's top touches g.
        val cy = g + r
        fill.color = planetCur
        c.drawCircle(cx, cy, r, fill)

        // Every save() here has a matching restore(). An unbalanced pair would leave later layers
        // rotated.
        c.save()
        c.translate(cx, cy)
        c.rotate(planetAngle)
        for ((angDeg, kind) in FEATURES) {
            c.save()
            c.rotate(angDeg)
            // After rotating, moving −r reaches the surface, so each feature's "up" points out of
            // the planet.
            c.translate(0f, -r)
            c.scale(s, s)
            drawFeature(c, kind, t)
            c.restore()
        }
        c.restore()
    }

    private fun drawFeature(c: Canvas, kind: Int, t: Float) {
        // (0,0) = point on the surface, "up" = up out of it.
        when (kind) {
            F_TREE -> tri(c, 0f, -32f, -12f, 2f, 12f, 2f, TREE)
            F_TREE2 -> {
                tri(c, 0f, -36f, -15f, 2f, 15f, 2f, TREE)
                tri(c, 18f, -24f, 8f, 2f, 28f, 2f, TREE_DARK)
            }
            F_FLAG -> {
                stroke.color = FLAG_POLE
                stroke.strokeWidth = 2.5f
                c.drawLine(0f, 1f, 0f, -34f, stroke)
                tri(c, 1f, -33f, 24f, -26f, 1f, -19f, ACCENT)
            }
            F_HOUSE_RED, F_HOUSE_BLUE -> {
                fill.color = HOUSE_WALL
                c.drawRect(-18f, -20f, 18f, 2f, fill)
                tri(c, -23f, -18f, 0f, -36f, 23f, -18f, if (kind == F_HOUSE_RED) ROOF_RED else ROOF_BLUE)
                fill.color = ACCENT
                c.drawRect(-6f, -13f, 6f, -4f, fill)
            }
            F_ROCK -> {
                fill.color = STONE
                c.drawOval(dst.apply { set(-14f, -7f, 14f, 7f) }, fill)
            }
            F_TOWER -> {
                stroke.color = STONE
                stroke.strokeWidth = 3f
                c.drawLine(0f, 1f, 0f, -32f, stroke)
                fill.color = BEACON
                fill.alpha = (255 * (0.3f + 0.7f * (0.5f + 0.5f * sin(t * 4f)))).toInt()
                c.drawCircle(0f, -32f, 4.5f, fill)
                fill.alpha = 255
            }
        }
    }

    private fun tri(c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float, color: Int) {
        path.reset()
        path.moveTo(x1, y1)
        path.lineTo(x2, y2)
        path.lineTo(x3, y3)
        path.close()
        fill.color = color
        c.drawPath(path, fill)
    }

    // --- The dog ------------------------------------------------------------

    private fun drawDog(c: Canvas, now: Long, t: Float, cx: Float, g: Float, s: Float) {
        // Shadow grounds the dog on the curve.
        fill.color = Color.BLACK
        fill.alpha = 56
        c.drawOval(dst.apply { set(cx - 83f * s, g + 4f * s, cx + 83f * s, g + 16f * s) }, fill)
        fill.alpha = 255

        // Jump reaction (tap / pet): little hops OVER the ground — scene mode unchanged.
        if (mode == Mode.SIT && now - jumpStart < JUMP_MS) {
            // Each hop lasts 900 ms, so JUMP_MS = 1800 gives exactly two hops.
            val phase = ((now - jumpStart) % 900L) / 900f
            val hop = hopOffset(phase)
            box(cx, g, s, -95f, -180f + hop, 190f, 180f)
            c.drawBitmap(jump, null, dst, bmp)
            return
        }

        when (mode) {
            Mode.RUN, Mode.DAWN -> {
                // 0 Mbps gives a 0.9 s run cycle. At 108 Mbps and above it is clamped to 0.36 s.
                val period = if (mode == Mode.DAWN) 0.7f else max(0.36f, 0.9f - speedMbps * 0.005f)
                // The coercion guards against float rounding producing RUN_FRAMES itself.
                val frame = ((t % period) / period * RUN_FRAMES).toInt().coerceIn(0, RUN_FRAMES - 1)
                // The run bitmap is a horizontal strip of RUN_FRAMES equal frames. Integer
                // division drops any leftover columns on the right.
                val fw = run.width / RUN_FRAMES
                src.set(frame * fw, 0, (frame + 1) * fw, run.height)
                box(cx, g, s, -116f, -166f, 232f, 180f)
                c.drawBitmap(run, src, dst, bmp)
            }
            Mode.SNIFF -> {
                box(cx, g, s, -115f, -137f, 230f, 156f)
                // Sniffing cycle: lean forward and nose down, then back, every 0.6s.
                val lean = 0.5f - cos(TAU * t / 0.6f) * 0.5f
                c.save()
                c.translate(0f, 3f * s * lean)
                // The pivot is near the front of the paws at the bottom, so the dog tips forward
                // without lifting off the ground.
                c.rotate(1.5f * lean, dst.left + dst.width() * 0.7f, dst.bottom)
                c.drawBitmap(sniff, null, dst, bmp)
                c.restore()
            }
            Mode.SLEEP -> {
                box(cx, g, s, -110f, -122f, 220f, 137f)
                val breathe = 0.5f + 0.5f * sin(TAU * t / 3.2f)
                c.save()
                // Pivoting at the bottom center keeps the feet on the ground while the body
                // swells.
                c.scale(1f + 0.02f * breathe, 1f + 0.05f * breathe, dst.centerX(), dst.bottom)
                c.drawBitmap(sleep, null, dst, bmp)
                c.restore()
                drawZzz(c, t, cx, g, s)
            }
            else -> { // SIT: one blink per 4.2s + breathing
                // Plain idle: breathing + overlay eyelids.
                box(cx, g, s, -100f, -189f, 200f, 202f)
                val breathe = 1f + 0.015f * (0.5f + 0.5f * sin(TAU * t / 3f))
                c.save()
                // Only the height breathes, by up to 1.5%, anchored at the feet.
                c.scale(1f, breathe, dst.centerX(), dst.bottom)
                c.drawBitmap(sit, null, dst, bmp)
                drawLids(c, t, s)
                c.restore()
            }
        }
    }

    // Eyelids drawn as separate overlays on the sit frame: near the end of
    // every 4.2s cycle two lid-colored ovals close over the eyes and open again.
    private fun drawLids(c: Canvas, t: Float, s: Float) {
        val phase = (t % 4.2f) / 4.2f
        if (phase < 0.93f) return
        // This is a triangle pulse. Phase 0.93 gives 0, 0.955 gives 1 and 0.98 gives 0. A blink
        // lasts 0.05 × 4.2 s ≈ 0.21 s.
        val tri = 1f - abs((phase - 0.955f) / 0.025f) // 0..1..0, fully shut at the peak
        if (tri <= 0f) return
        for ((ex, ey) in LIDS) {
            // LIDS are offsets from the top-left of the sit box, scaled by s. They must be drawn
            // inside the same breathing scale as the bitmap so they stay on the eyes.
            val x = dst.left + ex * s
            val y = dst.top + ey * s
            val w = 14f * s
            val h = (w / 2f) * min(tri, 1f)
            val mid = y + w / 2f
            fill.color = LID
            lid.set(x, mid - h, x + w, mid + h)
            c.drawOval(lid, fill)
            // Lash line along the closing edge.
            stroke.color = LASH
            stroke.strokeWidth = 2f * s
            c.drawLine(x + 2f * s, mid + h * 0.6f, x + w - 2f * s, mid + h * 0.6f, stroke)
        }
    }

    private fun drawZzz(c: Canvas, t: Float, cx: Float, g: Float, s: Float) {
        // Three z's drift up and fade, anchored above the snout, scaled by s.
        zPaint.textSize = 20f * s
        repeat(3) { i ->
            val phase = ((t + i * 0.8f) % 2.4f) / 2.4f
            // Each z fades in over the first 30% of its 2.4 s cycle (0.72 s) and then fades out.
            // The 0.8 s offsets stagger the three.
            val a = if (phase < 0.3f) phase / 0.3f else 1f - (phase - 0.3f) / 0.7f
            zPaint.alpha = (255 * a).toInt().coerceIn(0, 255)
            val x = cx + (67f + phase * 22f) * s
            val y = g - (118f + phase * 46f) * s
            c.drawText("z", x, y, zPaint)
        }
    }

    // --- Hearts & bubbles ---------------------------------------------------

    private fun drawHearts(c: Canvas, now: Long, cx: Float, g: Float, s: Float) {
        val it = hearts.iterator()
        while (it.hasNext()) {
            val h = it.next()
            // A heart lives 1.4 s and is removed here once expired. frameDelay keeps the fast rate
            // while any heart remains.
            val life = (now - h[1].toLong()) / 1400f
            if (life >= 1f) { it.remove(); continue }
            val size = 14f * s * (0.5f + life * 0.75f)
            val ex = cx + h[0] * s
            val ey = g - 170f * s - life * 130f * s
            fill.color = HEART
            // Alpha ramps up over the first 15% of life (210 ms) and then down to 0 at the end.
            fill.alpha = (255 * (if (life < 0.15f) life / 0.15f else 1f - (life - 0.15f) / 0.85f))
                .toInt().coerceIn(0, 255)
            path.reset()
            path.moveTo(ex, ey + size * 0.9f)
            path.cubicTo(ex - size * 1.6f, ey - size * 0.2f, ex - size * 0.6f, ey - size * 1.2f, ex, ey - size * 0.35f)
            path.cubicTo(ex + size * 0.6f, ey - size * 1.2f, ex + size * 1.6f, ey - size * 0.2f, ex, ey + size * 0.9f)
            c.drawPath(path, fill)
        }
        fill.alpha = 255
    }

    private fun drawBubble(c: Canvas, now: Long, t: Float, cx: Float, g: Float, s: Float) {
        // A pet phrase overrides the status bubble for 1.7 s and then the status bubble returns.
        // Nothing is shown in SLEEP or when the message is empty.
        val msg = if (now < petBubbleUntil) petBubble else bubble
        if (msg.isNullOrEmpty() || mode == Mode.SLEEP) return
        text.textSize = 14f * s
        val tw = text.measureText(msg)
        val pad = 13f * s
        val tail = 8f * s
        val bob = -5f * s * (0.5f + 0.5f * sin(TAU * t / 1.8f)) // float, not flicker
        // This right bound keeps the bubble and its padding inside the view width.
        val maxX = width - tw - 2 * pad - tail
        val x = min(cx + 40f * s, maxX)
        val y = g - 222f * s + bob
        // The height is the text size plus the tail on both sides.
        dst.set(x, y, x + tw + 2 * pad, y + text.textSize + 2 * tail)
        fill.color = Color.WHITE
        c.drawRoundRect(dst, 16f * s, 16f * s, fill)
        text.color = BUBBLE_INK
        c.drawText(msg, x + pad, dst.bottom - tail - text.descent() * 0.6f, text)
    }

    // --- Helpers ------------------------------------------------------------

    private fun box(cx: Float, g: Float, s: Float, l: Float, t: Float, w: Float, h: Float) {
        dst.set(cx + l * s, g + t * s, cx + (l + w) * s, g + (t + h) * s)
    }

    /**
     * There is a high hop of 28 units, then a smaller bounce of 10. Each segment ends where the
     * next begins: 0 at p = 0 and at p = 0.60, and −28 at p = 0.35. Negative values move the dog
     * up.
     */
    private fun hopOffset(p: Float): Float = when {
        p < 0.35f -> -28f * easeOut(p / 0.35f)
        p < 0.60f -> -28f * (1f - easeIn((p - 0.35f) / 0.25f))
        p < 0.78f -> -10f * easeOut((p - 0.60f) / 0.18f)
        else -> -10f * (1f - easeIn((p - 0.78f) / 0.22f))
    }

    private fun easeOut(x: Float) = 1f - (1f - x) * (1f - x)
    private fun easeIn(x: Float) = x * x

    private fun lerp(a: Float, b: Float, f: Float) = a + (b - a) * f

    private fun decode(res: Int): Bitmap {
        // This keeps the bitmap at its file's pixel size rather than scaling it for density.
        // Drawing always stretches it into dst.
        val opts = BitmapFactory.Options().apply { inScaled = false }
        return BitmapFactory.decodeResource(resources, res, opts)
    }

    // --- Petting ------------------------------------------------------------

    private fun hitsDog(x: Float, y: Float): Boolean {
        val s = scale()
        val g = if (groundY > 0f) groundY else height * 0.62f
        val cx = width / 2f
        val half = 120f * s
        // This box roughly matches the widest pose (±120·s) from above the sit top down to just
        // below the feet.
        return x in (cx - half)..(cx + half) && y in (g - 210f * s)..(g + 10f * s)
    }

    private fun pet() {
        val now = SystemClock.uptimeMillis()
        // A random horizontal offset of −60..60 unscaled units is multiplied by s when drawn. The
        // birth time is stored as uptime milliseconds.
        hearts.add(floatArrayOf((-60..60).random().toFloat(), now.toFloat()))
        petBubble = PET_PHRASES.random()
        petBubbleUntil = now + 1700L
        if (mode == Mode.SIT) jumpStart = now
        performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY)
        onPet?.invoke()
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches outside the dog's box return false, so they pass to whatever lies behind. Only
        // ACTION_UP inside the box pets the dog.
        if (!hitsDog(event.x, event.y)) return false
        if (event.action == MotionEvent.ACTION_UP) performClick()
        return true
    }

    /**
     * A click routed here, such as an accessibility action, also pets the dog.
     */
    override fun performClick(): Boolean {
        super.performClick()
        pet()
        return true
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // The next frame then gets dt = 0, so colors snap to the current mode rather than
        // animating over the pause.
        lastFrameMs = 0L // don't integrate dt across a pause
        if (visibility == VISIBLE) invalidate()
    }

    companion object {
        /**
         * TAU is 2π as a Float.
         */
        private const val TAU = 6.2831855f
        private const val FRAME_MS = 33L      // ~30fps self-pump while something moves
        private const val CALM_FRAME_MS = 83L // ~12fps idle: just the 3s breathing tween
        /**
         * This is long enough for the 0.45 s and 0.6 s exponential blends to be visually complete.
         */
        private const val SETTLE_MS = 3000L   // let mode-change colors finish blending
        private const val RUN_FRAMES = 6
        private const val JUMP_MS = 1800L

        private val ACCENT = Color.parseColor("#F9C64A")

        // Mode → sky
        private val SKY = mapOf(
            Mode.SIT to Color.parseColor("#0D1230"),
            Mode.DAWN to Color.parseColor("#3B2F6B"),
            Mode.RUN to Color.parseColor("#58B4F0"),
            Mode.SNIFF to Color.parseColor("#6F93BD"),
            Mode.SLEEP to Color.parseColor("#070914")
        )
        // Mode → planet surface
        private val PLANET = mapOf(
            Mode.SIT to Color.parseColor("#1B2B45"),
            Mode.DAWN to Color.parseColor("#2B4A57"),
            Mode.RUN to Color.parseColor("#3FAE69"),
            Mode.SNIFF to Color.parseColor("#3A9A62"),
            Mode.SLEEP to Color.parseColor("#141C2E")
        )
        // Sun/moon positions + celestial visibility per mode.
        private val SUN = mapOf(Mode.SIT to 1f, Mode.DAWN to 0.55f, Mode.RUN to 0f, Mode.SNIFF to 0f, Mode.SLEEP to 1f)
        private val MOON = mapOf(Mode.SIT to 0f, Mode.DAWN to 0.6f, Mode.RUN to 1f, Mode.SNIFF to 1f, Mode.SLEEP to 0f)
        private val NIGHT = mapOf(Mode.SIT to 1f, Mode.DAWN to 0.35f, Mode.RUN to 0f, Mode.SNIFF to 0f, Mode.SLEEP to 1f)
        private val DAY = mapOf(Mode.SIT to 0f, Mode.DAWN to 0.25f, Mode.RUN to 1f, Mode.SNIFF to 0.8f, Mode.SLEEP to 0f)

        private val MOON_FACE = Color.parseColor("#F3EBD3")
        private val MOON_CRATER = Color.parseColor("#E2D8BC")
        private val SUN_GLOW = Color.parseColor("#FFE08A")
        private val FLAG_POLE = Color.parseColor("#EEF0FF")
        private val TREE = Color.parseColor("#2E7D4F")
        private val TREE_DARK = Color.parseColor("#276B44")
        private val HOUSE_WALL = Color.parseColor("#E9E4F5")
        private val ROOF_RED = Color.parseColor("#E4665A")
        private val ROOF_BLUE = Color.parseColor("#4F7BE8")
        private val STONE = Color.parseColor("#9AA3C7")
        private val BEACON = Color.parseColor("#EF4444")
        private val LID = Color.parseColor("#FBEEDC")
        private val LASH = Color.parseColor("#6B4A3C")
        private val HEART = Color.parseColor("#FF6B8A")
        private val BUBBLE_INK = Color.parseColor("#1A1300")

        // Stars: [nx, ny(of sky height), size, twinkle period, phase, isAccent]
        private val STARS = listOf(
            floatArrayOf(0.09f, 0.13f, 1.8f, 2.6f, 0.0f, 0f),
            floatArrayOf(0.23f, 0.32f, 1.4f, 3.1f, 1.2f, 0f),
            floatArrayOf(0.38f, 0.09f, 2.2f, 2.2f, 2.9f, 1f),
            floatArrayOf(0.54f, 0.26f, 1.4f, 3.4f, 0.6f, 0f),
            floatArrayOf(0.64f, 0.06f, 1.6f, 2.8f, 4.1f, 0f),
            floatArrayOf(0.92f, 0.36f, 1.8f, 2.4f, 2.0f, 0f),
            floatArrayOf(0.06f, 0.53f, 1.4f, 3.0f, 5.3f, 0f),
            floatArrayOf(0.85f, 0.60f, 1.4f, 2.9f, 2.6f, 1f),
            floatArrayOf(0.31f, 0.64f, 1.2f, 3.3f, 1.5f, 0f),
            floatArrayOf(0.72f, 0.47f, 1.2f, 2.7f, 3.4f, 0f),
            floatArrayOf(0.15f, 0.81f, 1.3f, 3.2f, 0.9f, 0f),
            floatArrayOf(0.49f, 0.45f, 1.1f, 2.5f, 4.7f, 0f),
            floatArrayOf(0.97f, 0.12f, 1.3f, 3.0f, 2.2f, 0f),
            floatArrayOf(0.44f, 0.78f, 1.2f, 2.6f, 3.8f, 0f)
        )

        // Clouds: [normalized x / sky width, y px, scale]
        private val CLOUDS = listOf(
            floatArrayOf(0.10f, 236f, 1.0f),
            floatArrayOf(0.55f, 168f, 1.15f),
            floatArrayOf(0.85f, 290f, 0.8f)
        )
        // Planet features by angle: [angleDeg, kind]
        private const val F_FLAG = 0
        private const val F_TREE2 = 1
        private const val F_TREE = 2
        private const val F_HOUSE_RED = 3
        private const val F_HOUSE_BLUE = 4
        private const val F_ROCK = 5
        private const val F_TOWER = 6
        private val FEATURES = listOf(
            14f to F_FLAG,
            34f to F_TREE2,
            56f to F_HOUSE_RED,
            80f to F_ROCK,
            104f to F_TREE,
            130f to F_TOWER,
            160f to F_HOUSE_BLUE,
            190f to F_TREE,
            220f to F_ROCK,
            250f to F_TREE2,
            282f to F_HOUSE_RED,
            312f to F_TREE,
            338f to F_ROCK
        )

        // Eye positions on the sit bitmap, in unscaled px.
        private val LIDS = listOf(120f to 51f, 147f to 62f)

        private val PET_PHRASES = listOf("Ещё!", "Хорош!", "Люблю тебя", "Ещё чуть-чуть", "Лучший день", "Гав!")
    }
}
