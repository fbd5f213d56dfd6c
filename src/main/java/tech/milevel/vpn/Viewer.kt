/*
 * Shows a local image or video file fullscreen in a dialog, with a round close button at the
 * top-right and, when the caller passes a remove action, a bottom button that runs it and then
 * dismisses. image decodes a screen-sized bitmap, hands it to ZoomImage, and lays it edge to edge
 * under the system bars. video plays the file in a VideoView with a MediaController. Both share
 * one fullscreen dialog style, one backdrop color and addCloseButton. decode and frame are public
 * helpers that do not depend on the dialogs.
 */
package tech.milevel.vpn

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import java.io.File

// Fullscreen image and video viewers.
object Viewer {
    /**
     * Opaque backdrop behind both viewers; the image viewer lowers its alpha while dragging.
     */
    private const val BACKDROP = 0xFF0B0C0F.toInt()

    fun image(activity: Activity, file: File, description: String, remove: (() -> Unit)? = null) {
        val metrics = activity.resources.displayMetrics
        // A file that cannot be decoded returns here, before any dialog is created, so nothing is
        // shown.
        val bitmap = decode(file, metrics.widthPixels, metrics.heightPixels) ?: return
        val dialog = dialog(activity)
        // lateinit lets the drag callback refer to root before it exists; if ZoomImage calls it
        // before root is assigned below, Kotlin throws.
        lateinit var root: View
        val image = ZoomImage(
            activity,
            { drag ->
                root.background?.alpha = (255 * (1f - 0.6f * drag)).toInt()
            },
            { dialog.dismiss() },
        ).apply {
            setImageBitmap(bitmap)
            contentDescription = description
        }
        root = imagePage(activity, dialog, image, remove)
        val window = dialog.window
        // A transparent window background lets the backdrop's changing alpha show what lies behind
        // the dialog.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.let { target ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Lets content draw behind the system bars; older releases get the same layout
                // through the deprecated flags below.
                target.setDecorFitsSystemWindows(false)
            } else {
                @Suppress("DEPRECATION")
                target.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
            // From P the image may also extend into the display cutout area, using ALWAYS from R
            // and SHORT_EDGES before it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                target.attributes = target.attributes.apply {
                    layoutInDisplayCutoutMode =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                        } else {
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                        }
                }
            }
        }
        dialog.setContentView(root)
        dialog.show()
    }

    fun video(activity: Activity, file: File, remove: (() -> Unit)? = null) {
        val dialog = dialog(activity)
        val video = VideoView(activity)
        val surface = FrameLayout(activity).apply {
            // The video keeps its own height and is centered, so taps on the empty space above and
            // below reach the surface's dismiss listener.
            addView(video, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            setOnClickListener { dialog.dismiss() }
        }
        val controller = MediaController(activity).apply { setAnchorView(video) }
        video.setMediaController(controller)
        video.setVideoPath(file.path)
        // Playback starts only after preparation finishes; setVideoPath alone does not play.
        video.setOnPreparedListener { video.start() }
        // Returning true marks the error as handled after closing the viewer.
        video.setOnErrorListener { _, _, _ -> dialog.dismiss(); true }
        // Stops playback whenever the dialog closes, whether by close, remove, a tap or an error.
        dialog.setOnDismissListener { video.stopPlayback() }
        dialog.setContentView(page(activity, dialog, surface, remove))
        dialog.show()
    }

    // The remove button is shown only when a remove action is given.
    private fun page(activity: Activity, dialog: Dialog, content: View, remove: (() -> Unit)?): View {
        val pad = dp(activity, 16)
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, dp(activity, 48), pad, pad)
            setOnClickListener { dialog.dismiss() }
            // Height 0 with weight 1 gives the content all the height the remove button leaves
            // over.
            addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            remove?.let {
                // Cap the remove button width on wide screens.
                val width = minOf(activity.resources.displayMetrics.widthPixels - pad * 2, dp(activity, 360))
                addView(
                    removeButton(activity, "\u041e\u0442\u043a\u0440\u0435\u043f\u0438\u0442\u044c") { it(); dialog.dismiss() },
                    LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = pad
                        gravity = Gravity.CENTER_HORIZONTAL
                    },
                )
            }
        }
        return FrameLayout(activity).apply {
            setBackgroundColor(BACKDROP)
            addView(column, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addCloseButton(activity, this) { dialog.dismiss() }
        }
    }

    /**
     * Unlike page, the image fills the whole frame and the remove button floats over its bottom
     * edge. Dismissal on tap is left to ZoomImage's callback.
     */
    private fun imagePage(activity: Activity, dialog: Dialog, image: View, remove: (() -> Unit)?): View {
        val pad = dp(activity, 16)
        return FrameLayout(activity).apply {
            background = ColorDrawable(BACKDROP)
            addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            remove?.let {
                val width = minOf(activity.resources.displayMetrics.widthPixels - pad * 2, dp(activity, 360))
                addView(
                    removeButton(activity, "\u041e\u0442\u043a\u0440\u0435\u043f\u0438\u0442\u044c") {
                        it()
                        dialog.dismiss()
                    },
                    FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                        bottomMargin = pad
                    },
                )
            }
            // Added last so the close button sits above the image and the remove button.
            addCloseButton(activity, this) { dialog.dismiss() }
        }
    }

    private fun addCloseButton(activity: Activity, parent: FrameLayout, onClick: () -> Unit) {
        val edge = dp(activity, 10)
        val close = closeButton(activity, onClick)
        parent.addView(
            close,
            FrameLayout.LayoutParams(dp(activity, 44), dp(activity, 44), Gravity.TOP or Gravity.END).apply {
                // Sits 10dp from the top and end edges. The inset listener below may raise the top
                // margin.
                setMargins(0, edge, edge, 0)
            },
        )
        // Display cutout data exists only from P, so older releases keep the fixed margin.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        // Move the close button below a display cutout that reaches the top-right corner.
        parent.setOnApplyWindowInsetsListener { v, insets ->
            val cutout = insets.displayCutout
            val sideCutout = cutout?.boundingRects?.any {
                // A cutout counts as reaching the corner when its right edge lies within 80dp of
                // the parent's right edge, or the screen's while the parent is not yet laid out.
                it.right > (v.width.takeIf { w -> w > 0 } ?: activity.resources.displayMetrics.widthPixels) - dp(activity, 80)
            } == true
            val cutoutTop = if (sideCutout) cutout?.safeInsetTop ?: 0 else 0
            val params = close.layoutParams as FrameLayout.LayoutParams
            // Adds the cutout's safe top inset only in that case, so a centered notch leaves the
            // button at 10dp. The insets are returned unconsumed.
            params.topMargin = edge + cutoutTop
            close.requestLayout()
            insets
        }
    }

    private fun closeButton(activity: Activity, action: () -> Unit): FrameLayout =
        FrameLayout(activity).apply {
            contentDescription = "\u0417\u0430\u043a\u0440\u044b\u0442\u044c"
            // 32dp round icon centered in a 44dp touch area, so the tappable region is larger than
            // the drawn circle.
            val icon = TextView(activity).apply {
                text = "\u2715"
                textSize = 14f
                gravity = Gravity.CENTER
                setTextColor(0xFFFFFFFF.toInt())
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(0x1FFFFFFF)
                }
            }
            addView(icon, FrameLayout.LayoutParams(dp(activity, 32), dp(activity, 32), Gravity.CENTER))
            setOnClickListener { action() }
        }

    private fun removeButton(activity: Activity, label: String, action: () -> Unit): Button =
        Button(activity).apply {
            text = label
            textSize = 15f
            isAllCaps = false
            setTextColor(activity.getColor(R.color.text))
            background = GradientDrawable().apply {
                cornerRadius = dp(activity, 8).toFloat()
                setColor(activity.getColor(R.color.panel))
                setStroke(dp(activity, 1), activity.getColor(R.color.border))
            }
            minHeight = activity.resources.getDimensionPixelSize(R.dimen.button_height)
            // Both the TextView minHeight and the View minimumHeight are set so the button keeps
            // at least the shared button height.
            minimumHeight = minHeight
            setOnClickListener { action() }
        }

    /**
     * Converts dp to pixels for this display and drops the fraction, so 10dp at density 2.75 gives
     * 27px.
     */
    private fun dp(activity: Activity, value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), activity.resources.displayMetrics).toInt()

    private fun dialog(activity: Activity) =
        Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

    // Decodes with the largest power-of-two sample size that still covers the given size.
    fun decode(file: File, width: Int, height: Int): Bitmap? {
        // The first pass reads only the image's dimensions; no pixels are allocated.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        var sample = 1
        // Doubles only while half the next sample still covers both sides. A 4000x3000 file for
        // 1000x700 gives 2, then 4, and stops at 4 because 4000/8 is 500 < 1000.
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
            sample *= 2
        }
        // Returns null when the file cannot be decoded.
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    // First frame of a video, or null if it cannot be read.
    fun frame(file: File): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.path)
            // Asks for the frame at time 0. Any exception from setting the source or reading the
            // frame yields null.
            retriever.getFrameAtTime(0)
        } catch (e: Exception) {
            null
        } finally {
            // Release always runs, and runCatching keeps a release failure from replacing the
            // result.
            runCatching { retriever.release() }
        }
    }
}
