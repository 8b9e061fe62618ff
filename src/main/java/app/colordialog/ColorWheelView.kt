/*
 * Builds its dots lazily. Changes to size, renderer or density only clear dotsValid, and the next
 * draw or touch rebuilds the whole list from the current width, height and settings. A touch sets
 * selectedColor from the nearest dot on down, move and up, and only the up notifies listeners.
 * ColorDialogClickListener reads selectedColor directly.
 */
package app.colordialog

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * A colour wheel of dots: hue turns with the angle, saturation grows from white at the centre to
 * full colour at the rim. A tap selects the nearest dot; listeners hear of it when the finger lifts.
 */
class ColorWheelView(context: Context) : View(context) {

    fun interface OnColorSelectedListener {
        fun onColorSelected(color: Int)
    }

    companion object {
        // Renderer choices: FLOWER draws dots that grow toward the rim, CIRCLE draws equal dots.
        const val FLOWER = 1
        const val CIRCLE = 2
    }

    private class Dot(val x: Float, val y: Float, val radius: Float, val color: Int)

    val listeners: MutableList<OnColorSelectedListener> = ArrayList()

    /**
     * The setter redraws so the outline follows, but notifies no listener.
     */
    var selectedColor = Color.WHITE
        set(value) {
            field = value
            invalidate()
        }

    private var renderer = FLOWER
    /**
     * Rings from the centre to the rim; kept at 2 or more so that density - 1 in layoutDots is
     * never zero.
     */
    private var density = 10
    private val dots = ArrayList<Dot>()
    private var dotsValid = false
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val selectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.DKGRAY
        // 3 dp; onDraw also uses this width as the gap between a dot and its outline.
        strokeWidth = 3 * resources.displayMetrics.density
    }

    fun setRenderer(renderer: Int) {
        this.renderer = renderer
        dotsValid = false
        invalidate()
    }

    // The number of rings from the centre to the rim (at least 2).
    fun setDensity(density: Int) {
        this.density = max(2, density)
        dotsValid = false
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Square, 240 dp unless the parent allows less width.
        val size = resolveSize((240 * resources.displayMetrics.density).toInt(), widthMeasureSpec)
        // The height spec is ignored. resolveSize takes an exact width as it is, even above 240
        // dp, and caps 240 dp at an at-most width.
        setMeasuredDimension(size, size)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Width and height are known by the next draw or touch, which rebuilds the dots.
        dotsValid = false
    }

    private fun layoutDots() {
        dots.clear()
        val cx = width / 2f
        val cy = height / 2f
        // Gap between rings: a 480 px square has cx = 240, so with density 10 step is 24 px and
        // ring 9 sits 216 px out.
        val step = min(cx, cy) / density
        for (ring in 0 until density) {
            val distance = ring * step
            // 0 at the centre ring and 1 at the outermost; ring 3 of 10 gets 3/9.
            val saturation = ring / (density - 1f)
            // FLOWER dots grow from 0.25 to 0.5 step; any value other than CIRCLE draws FLOWER.
            val radius = if (renderer == CIRCLE) step * 0.4f else step * (0.25f + 0.25f * saturation)
            // As many dots as fit around the ring, one at the centre.
            val count = max(1, (2 * PI * distance / step).toInt())
            for (i in 0 until count) {
                // Ring 3 lies 3 steps out, so 2π·3 ≈ 18.8 gives 18 dots with hues 0, 20, … 340.
                // The lone centre dot has saturation 0 and is white.
                val angle = 2 * PI * i / count
                val hue = (360f * i / count)
                dots.add(
                    Dot(
                        cx + (distance * cos(angle)).toFloat(),
                        cy + (distance * sin(angle)).toFloat(),
                        radius,
                        Color.HSVToColor(floatArrayOf(hue, saturation, 1f))
                    )
                )
            }
        }
        dotsValid = true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!dotsValid) layoutDots()
        for (dot in dots) {
            dotPaint.color = dot.color
            canvas.drawCircle(dot.x, dot.y, dot.radius, dotPaint)
            // Exact ARGB match, so a selectedColor set from outside that no dot carries shows no
            // outline.
            if (dot.color == selectedColor) {
                canvas.drawCircle(dot.x, dot.y, dot.radius + selectionPaint.strokeWidth, selectionPaint)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                selectNearest(event.x, event.y)
                return true
            }
            MotionEvent.ACTION_UP -> {
                selectNearest(event.x, event.y)
                // Fires once per lift, after the final selection. The list is iterated directly,
                // so a listener must not add or remove listeners here.
                for (listener in listeners) listener.onColorSelected(selectedColor)
                performClick()
                return true
            }
        }
        // Other actions, such as a cancel, go to View and notify no listener; the colour chosen by
        // earlier moves stays.
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean = super.performClick()

    private fun selectNearest(x: Float, y: Float) {
        if (!dotsValid) layoutDots()
        // Squared distances rank dots the same as true distances, so no square root is needed; a
        // touch outside every dot still picks the closest one.
        val nearest = dots.minByOrNull { (it.x - x) * (it.x - x) + (it.y - y) * (it.y - y) } ?: return
        selectedColor = nearest.color
    }
}
