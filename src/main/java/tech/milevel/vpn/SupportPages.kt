/*
 * The support page in a full-screen dialog: a message, up to five screenshots or videos picked
 * with the system picker (copied into the cache, shown as thumbnails that open in Viewer), and a
 * send button that hands both, with the app's log folder, to the core. Signed out, the page only
 * says to sign in first.
 */
package tech.milevel.vpn

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.provider.OpenableColumns
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SupportPages(val activity: Activity, val store: Store) {
    companion object {
        /** requestCode of the attachment picker; MainActivity hands its result to [picked]. */
        const val PICK = 41

        /** Accepted MIME types and the extension a nameless file gets. */
        val EXT = mapOf(
            "image/png" to "png", "image/jpeg" to "jpg", "image/gif" to "gif", "image/webp" to "webp",
            "video/mp4" to "mp4", "video/quicktime" to "mov", "video/webm" to "webm",
        )
    }

    /** An attachment: its copy in the cache, whether it is a video, and its thumbnail if one was made. */
    class Picked(val file: File, val video: Boolean, val thumb: Bitmap?)

    /** Attachments picked so far; changed on the main thread only. */
    val files = mutableListOf<Picked>()

    // A fresh scope for every open(); dismissing the dialog cancels it.
    private var scope = MainScope()
    private var message: EditText? = null
    private var thumbs: LinearLayout? = null
    private var status: TextView? = null

    private fun dp(v: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), activity.resources.displayMetrics).toInt()

    private fun color(res: Int) = activity.resources.getColor(res, activity.theme)

    private fun gap(res: Int) = activity.resources.getDimensionPixelSize(res)

    fun open() {
        scope = MainScope()
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(screenPad(), 0, screenPad(), sectionGap())
        }
        val token = store.accountToken()
        if (token == null) {
            body.addView(note("Чтобы написать в поддержку, войдите в аккаунт"))
        } else {
            fill(body, token)
        }
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, screenPad(), 0, 0)
            addView(ScreenHeader(activity, "Поддержка") { dialog.dismiss() }.view.apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    leftMargin = screenPad(); rightMargin = screenPad()
                }
            })
            addView(ScrollView(activity).apply { addView(body) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        dialog.window?.setBackgroundDrawable(ColorDrawable(color(R.color.bg)))
        // Closing the page drops the unsent form, attachments' copies included.
        dialog.setOnDismissListener {
            scope.cancel()
            files.forEach { it.file.delete() }
            files.clear()
        }
        dialog.setContentView(root)
        dialog.show()
    }

    // The form of a signed-in person.
    private fun fill(body: LinearLayout, token: String) {
        body.addView(note("Опишите, что случилось. Журнал приложения уйдёт вместе с письмом, по нему проще найти причину."))
        val field = activity.styleField(EditText(activity)).apply {
            hint = "Что случилось"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            minLines = 5
            gravity = Gravity.TOP or Gravity.START
            setPadding(dp(12), dp(12), dp(12), dp(12))
        }
        message = field
        body.addView(field)
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        thumbs = row
        body.addView(HorizontalScrollView(activity).apply {
            addView(row)
            setPadding(0, gap(R.dimen.item_gap), 0, 0)
        })
        body.addView(button("Прикрепить скриншот или видео", false) { attach() }, spaced(R.dimen.item_gap))
        lateinit var go: Button
        go = button("Отправить", true) { send(go) }
        body.addView(go, spaced(R.dimen.btn_gap))
        status = TextView(activity).apply {
            textSize = 13f
            textLines()
            setPadding(0, gap(R.dimen.item_gap), 0, 0)
            visibility = View.GONE
        }
        body.addView(status)
        drawThumbs()
    }

    private fun note(text: String) = TextView(activity).apply {
        this.text = text
        textSize = 14f
        textLines()
        setTextColor(color(R.color.muted))
        setPadding(0, 0, 0, gap(R.dimen.block_gap))
    }

    private fun spaced(res: Int) = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        .apply { topMargin = gap(res) }

    private fun button(label: String, main: Boolean, action: () -> Unit) = Button(activity).apply {
        text = label
        textSize = 15f
        isAllCaps = false
        setTextColor(color(if (main) R.color.brand else R.color.text))
        background = GradientDrawable().apply {
            cornerRadius = dp(8).toFloat()
            setColor(color(R.color.panel))
            setStroke(dp(1), color(if (main) R.color.brand else R.color.border))
        }
        minHeight = gap(R.dimen.button_height)
        minimumHeight = minHeight
        setOnClickListener { action() }
    }

    // An empty text hides the line.
    private fun say(text: String, bad: Boolean = false) {
        status?.apply {
            this.text = text
            setTextColor(color(if (bad) R.color.bad else R.color.muted))
            visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    private fun drawThumbs() {
        val row = thumbs ?: return
        row.removeAllViews()
        (row.parent as View).visibility = if (files.isEmpty()) View.GONE else View.VISIBLE
        val size = dp(72)
        for (picked in files) {
            row.addView(FrameLayout(activity).apply {
                contentDescription = if (picked.video) "Видео" else "Скриншот"
                background = GradientDrawable().apply {
                    cornerRadius = dp(8).toFloat()
                    setColor(color(R.color.panel))
                    setStroke(dp(1), color(R.color.border))
                }
                addView(ImageView(activity).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    picked.thumb?.let { setImageBitmap(it) }
                })
                if (picked.video) addView(TextView(activity).apply {
                    text = "▶"
                    textSize = 18f
                    gravity = Gravity.CENTER
                    setTextColor(color(R.color.text))
                })
                setOnClickListener {
                    if (picked.video) Viewer.video(activity, picked.file, thumbRemoveVideo(this@SupportPages, picked))
                    else Viewer.image(activity, picked.file, "Вложение", thumbRemoveImage(this@SupportPages, picked))
                }
            }, LinearLayout.LayoutParams(size, size).apply { marginEnd = gap(R.dimen.item_gap) })
        }
    }

    private fun attach() {
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            .addCategory(Intent.CATEGORY_OPENABLE)
        runCatching { activity.startActivityForResult(pick, PICK) }
            .onFailure { say("Не нашлось приложения, чтобы выбрать файл", true) }
    }

    /** The picker's answer: one or several files; each is checked and copied off the main thread. */
    fun picked(data: Intent?) {
        val clip = data?.clipData
        val uris = if (clip != null) List(clip.itemCount) { clip.getItemAt(it).uri } else listOfNotNull(data?.data)
        if (uris.isEmpty()) return
        scope.launch {
            val problem = withContext(Dispatchers.IO) { addPickedProblem(uris, this@SupportPages) }
            drawThumbs()
            say(problem, true)
        }
    }

    private fun send(button: Button) {
        val token = store.accountToken() ?: return say("Чтобы написать в поддержку, войдите в аккаунт", true)
        val body = message?.text?.toString()?.trim().orEmpty()
        if (body.isEmpty()) return say("Напишите, что случилось", true)
        val sent = files.toList()
        button.isEnabled = false
        say("Отправляю…")
        scope.launch {
            val err = withContext(Dispatchers.IO) {
                sendError(token, body, this@SupportPages, sent.joinToString("\n", transform = PickedPath), Journal.dir(activity).absolutePath)
            }
            button.isEnabled = true
            if (err != null) return@launch say(errText(err), true)
            message?.setText("")
            // Files picked while sending stay.
            sent.forEach { it.file.delete() }
            files.removeAll(sent)
            drawThumbs()
            say("Отправлено. Ответим на почту.")
        }
    }

    /** Drops an attachment and its copy. */
    fun remove(picked: Picked) {
        files.remove(picked)
        picked.file.delete()
        drawThumbs()
    }

    /** Display name and size of a picked file; a nameless one is named by the time, a size unknown is -1. */
    fun describe(uri: Uri, ext: String): Pair<String, Long> {
        var name: String? = null
        var size = -1L
        activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst()) {
                val n = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val s = it.getColumnIndex(OpenableColumns.SIZE)
                if (n >= 0 && !it.isNull(n)) name = it.getString(n)
                if (s >= 0 && !it.isNull(s)) size = it.getLong(s)
            }
        }
        // Only the last part of the name: the copy must stay in its folder.
        val safe = name?.substringAfterLast('/')?.takeIf { it.isNotBlank() && it != "." && it != ".." }
        return Pair(safe ?: "attachment-${System.currentTimeMillis()}.$ext", size)
    }

    /** Copies a picked file into cacheDir/support; more than [limit] bytes throws and leaves no copy. */
    fun copy(uri: Uri, name: String, limit: Long): File {
        val dir = File(activity.cacheDir, "support").apply { mkdirs() }
        // The same name picked twice gets its own copy.
        var file = File(dir, name)
        var n = 1
        while (file.exists()) file = File(dir, "${n++}-$name")
        try {
            val input = activity.contentResolver.openInputStream(uri) ?: error("Файл не открылся")
            input.use { from ->
                file.outputStream().use { to ->
                    val buf = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val read = from.read(buf)
                        if (read < 0) break
                        total += read
                        if (total > limit) error("Файл больше $limit байт")
                        to.write(buf, 0, read)
                    }
                }
            }
        } catch (e: Exception) {
            file.delete()
            throw e
        }
        return file
    }

    /** A thumbnail whose longer side is at most 360 px. */
    fun scaled(bitmap: Bitmap): Bitmap {
        val k = 360f / maxOf(bitmap.width, bitmap.height)
        if (k >= 1f) return bitmap
        return Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * k).toInt()), maxOf(1, (bitmap.height * k).toInt()), true)
    }
}
