/*
 * An ImageView shows one drawable through its own Matrix and supports pinch zoom, double-tap zoom,
 * panning while zoomed, and a drag-down-to-dismiss gesture while unzoomed. Every touch goes first
 * to a ScaleGestureDetector and then to a GestureDetector, and both edit the shared matrix m.
 * After each edit, clamp() re-centers the image or pins its edges and then pushes m back to
 * imageMatrix. reset() rebuilds the fitted matrix whenever the view size or the bitmap changes.
 * Zoom and snap-back animations share one animator slot, so starting either cancels the other, and
 * a new touch cancels both.
 */
package tech.milevel.vpn

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView

class ZoomImage(ctx: Context, private val onSwipe: (Float) -> Unit, private val onClose: () -> Unit) : ImageView(ctx) {
    init { scaleType = ScaleType.MATRIX }
    private val m = Matrix()
    private val values = FloatArray(9)
    /**
     * fit is the scale that shows the whole image and cover is the scale that fills the view; both
     * stay 1 until reset sees a drawable and a nonzero size.
     */
    private var fit = 1f
    private var cover = 1f
    /**
     * Downward drag distance in pixels, never negative; zero means no dismissal is in progress.
     */
    private var dragY = 0f
    private var animator: ValueAnimator? = null

    private val scaler = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            scaleBy(d.scaleFactor, d.focusX, d.focusY)
            return true
        }
    })

    private val gestures = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // When zoomed, a double tap returns to fit; otherwise it zooms to 2.5 times fit, at
            // least cover and at most 5 times fit. For example, fit 0.5 and cover 2 give max(1.25,
            // 2) = 2, which stays under the 2.5 cap.
            animateTo(if (zoomed()) fit else maxOf(fit * 2.5f, cover).coerceAtMost(fit * 5), e.x, e.y)
            return true
        }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            // Panning is ignored during a pinch, so shifts of the pinch focus don't also drag the
            // image.
            if (scaler.isInProgress || e2.pointerCount > 1) return true
            if (zoomed()) {
                m.postTranslate(-dx, -dy)
                clamp()
            } else {
                // Not zoomed: a downward drag moves the whole view toward dismissal
                dragY = maxOf(0f, dragY - dy)
                translationY = dragY
                // Progress reaches 1 at half the view height; for example, a height of 1000 and a
                // dragY of 250 report 0.5.
                onSwipe((dragY / (height * 0.5f)).coerceAtMost(1f))
            }
            return true
        }
    })

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w, h, oldw, oldh); reset() }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // A touch that stops the snap-back takes up the offset it left, so its release settles it.
        if (e.actionMasked == MotionEvent.ACTION_DOWN) { animator?.cancel(); dragY = translationY }
        scaler.onTouchEvent(e)
        gestures.onTouchEvent(e)
        if (e.actionMasked == MotionEvent.ACTION_UP || e.actionMasked == MotionEvent.ACTION_CANCEL) {
            // Close after a long enough drag, otherwise snap back
            if (dragY > height * 0.15f) onClose() else if (dragY > 0f) settle()
        }
        return true
    }

    private fun reset() {
        val d = drawable ?: return
        if (width == 0 || height == 0) return
        val bw = d.intrinsicWidth.toFloat(); val bh = d.intrinsicHeight.toFloat()
        fit = minOf(width / bw, height / bh); cover = maxOf(width / bw, height / bh)
        m.reset()
        m.postScale(fit, fit)
        m.postTranslate((width - fit * bw) / 2f, (height - fit * bh) / 2f)
        imageMatrix = m
    }

    private fun scale(): Float { m.getValues(values); return values[Matrix.MSCALE_X] }
    /**
     * The 1% tolerance lets float drift after zooming back to fit still count as unzoomed.
     */
    private fun zoomed() = scale() > fit * 1.01f

    private fun scaleBy(f: Float, x: Float, y: Float) {
        // The target is clamped to between fit and 5 times fit, and scaling by the ratio t/s keeps
        // the focus point fixed on screen.
        val s = scale(); val t = (s * f).coerceIn(fit, fit * 5f)
        m.postScale(t / s, t / s, x, y)
        clamp()
    }

    private fun clamp() {
        val d = drawable ?: return
        val r = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        m.mapRect(r)
        // An image narrower than the view is centered; a wider one is shifted to close any gap at
        // the left or right edge.
        val dx = when { r.width() <= width -> (width - r.width()) / 2f - r.left; r.left > 0 -> -r.left; r.right < width -> width - r.right; else -> 0f }
        val dy = when { r.height() <= height -> (height - r.height()) / 2f - r.top; r.top > 0 -> -r.top; r.bottom < height -> height - r.bottom; else -> 0f }
        m.postTranslate(dx, dy)
        imageMatrix = m
    }

    private fun animateTo(target: Float, x: Float, y: Float) {
        animator?.cancel()
        val from = scale()
        animator = ValueAnimator.ofFloat(from, target).apply {
            duration = 220; interpolator = DecelerateInterpolator()
            // Each frame rescales by the ratio of the wanted scale to the current one, so
            // scaleBy's limits and clamp still apply.
            addUpdateListener { scaleBy((it.animatedValue as Float) / scale(), x, y) }
            start()
        }
    }

    private fun settle() {
        // dragY is cleared first, so a release during the snap-back neither closes the view nor
        // restarts the animation; only a new touch takes the offset up again.
        val from = dragY; dragY = 0f
        animator?.cancel()
        animator = ValueAnimator.ofFloat(from, 0f).apply {
            duration = 180
            addUpdateListener { translationY = it.animatedValue as Float; onSwipe(((it.animatedValue as Float) / (height * 0.5f)).coerceAtMost(1f)) }
            start()
        }
    }

    /**
     * The new bitmap is refitted at once; onSizeChanged covers the first layout.
     */
    override fun setImageBitmap(bm: Bitmap?) { super.setImageBitmap(bm); reset() }
}
