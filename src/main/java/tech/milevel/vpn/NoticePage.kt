/*
 * Builds a notice screen as one vertical column: a header with a back action, a WebView filling
 * the remaining height, and an update card holding the caller's button and an error line. show()
 * renders a notice into an HTML page loaded under a fixed https base URL, so every stylesheet,
 * font and image request resolves to that host and passes through Client. Client serves only
 * whitelisted assets and files from the notice images folder and answers everything else with an
 * empty 404. Link taps are routed too: notice images open in the in-app viewer, web and mail links
 * go to another app.
 */
package tech.milevel.vpn

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream

// экран одного уведомления: WebView со страницей и карточка обновления под ней
class NoticePage(private val activity: Activity, onBack: () -> Unit, update: Button) {
    /**
     * BASE is the page's base URL, so the relative href "notice.css" resolves to
     * /notice/notice.css and image links under it to /notice/img/, which are the paths Client
     * matches.
     */
    private companion object {
        const val HOST = "appassets.androidplatform.net"
        const val BASE = "https://$HOST/notice/"
        const val TAG = "MileVelVPN"

        // допустимые имена картинок и шрифтов
        val IMAGE = Regex("^[0-9a-f]{32}\\.(png|jpg|gif|webp)$")
        /**
         * FONT allows exactly two names, comfortaa-400-cyrillic.woff2 and
         * comfortaa-400-latin.woff2; IMAGE allows 32 lowercase hex characters plus png, jpg, gif
         * or webp, so neither can match a slash or "..".
         */
        val FONT = Regex("^comfortaa-400-(cyrillic|latin)\\.woff2$")
    }

    /**
     * Assigned once in init; updateError and updateBox stay hidden until show() or updateFailed()
     * changes them.
     */
    private val updateError: TextView
    private val updateBox: LinearLayout
    private val web: WebView
    val view: LinearLayout

    init {
        fun dp(v: Int) = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), activity.resources.displayMetrics
        ).toInt()

        // карточка обновления под уведомлением
        updateError = TextView(activity).apply {
            textSize = 13f; gravity = Gravity.CENTER
            setTextColor(activity.resources.getColor(R.color.bad, activity.theme))
            setPadding(0, 0, 0, blockGap())
            visibility = View.GONE
        }
        updateBox = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            setPadding(screenPad(), blockGap(), screenPad(), sectionGap())
            addView(updateError)
            // The caller's button is moved into the card and stretched to full width; it must not
            // already have a parent, since addView throws for a child that has one.
            update.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            addView(update)
        }
        web = WebView(activity).apply {
            // Color 0 is fully transparent, so the screen background shows behind the page.
            setBackgroundColor(0)
            settings.javaScriptEnabled = false
            settings.allowFileAccess = false    // страница не читает файлы телефона
            settings.allowContentAccess = false // и не читает content://
            webViewClient = Client()
            // Height 0 with weight 1 lets the WebView take all height left over after the header
            // and the update card.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
        }
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, screenPad(), 0, 0)
            // The header view must already carry LinearLayout.LayoutParams or the cast throws;
            // only its side margins are changed.
            addView(ScreenHeader(activity, "Уведомления", onBack).view.apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    leftMargin = screenPad(); rightMargin = screenPad()
                }
            })
            addView(web)
            addView(updateBox)
        }
        view = column
    }

    fun updateFailed(text: String) {
        updateError.text = text
        // An empty text both clears and hides the error line, which is how show() resets it for
        // each notice.
        updateError.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * update decides whether the update card is visible for this notice; any earlier error text is
     * cleared every time.
     */
    fun show(n: Notice, update: Boolean) {
        updateBox.visibility = if (update) View.VISIBLE else View.GONE
        updateFailed("")
        // Notice HTML is inserted as is, while plain text, title and date are HTML-escaped; with
        // empty html, text "a<b" becomes "a&lt;b" inside a div with the extra plain class.
        val body = if (n.html.isNotEmpty()) {
            "<div class=\"notice-body\">${n.html}</div>"
        } else {
            "<div class=\"notice-body plain\">${TextUtils.htmlEncode(n.text)}</div>"
        }
        // trimMargin strips each line's indentation up to the margin bar; the relative stylesheet
        // link only works because of the base URL given below.
        val page = """<!doctype html><html><head><meta charset="utf-8">
            |<meta name="viewport" content="width=device-width, initial-scale=1">
            |<link rel="stylesheet" href="notice.css"></head>
            |<body class="notice-page"><h2 class="notice-title">${TextUtils.htmlEncode(n.title)}</h2>
            |<p class="notice-date">${TextUtils.htmlEncode(n.date)}</p>$body</body></html>""".trimMargin()
        web.loadDataWithBaseURL(BASE, page, "text/html", "utf-8", null)
    }

    // имя сверяется с шаблоном, так что путь с «..» сюда не пройдёт
    private fun image(name: String): File? =
        if (IMAGE.matches(name)) File(Notices.imagesDir(activity), name).takeIf { it.isFile } else null

    // пустой ответ 404 для всего, что страница не получает
    private fun missing() = WebResourceResponse(
        "text/plain", "utf-8", 404, "Not Found", emptyMap(),
        ByteArrayInputStream(ByteArray(0))
    )

    // расширения заведомо не больше четырёх
    private fun mime(name: String) = when (name.substringAfterLast('.')) {
        "png" -> "image/png"; "jpg" -> "image/jpeg"; "gif" -> "image/gif"
        else -> "image/webp"
    }

    /**
     * Serves the page's subresources itself and decides every link tap, using the outer page's
     * activity for assets, the images folder and starting other apps.
     */
    private inner class Client : WebViewClient() {
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            val url = request.url
            // A null path becomes empty, which matches no branch below and ends in missing().
            val path = url.path.orEmpty()
            // главный документ data: пропускаем как есть
            if (request.isForMainFrame && url.scheme == "data") return null
            // Any other scheme or host, including plain http to the same host, gets an empty 404,
            // so the page loads nothing from the network.
            if (url.scheme != "https" || url.host != HOST) return missing()
            // Errors opening an asset or file, such as a font absent from assets, are caught here,
            // logged and answered with a 404 instead of failing the request.
            return runCatching {
                when {
                    // стили страницы из assets
                    path == "/notice/notice.css" -> WebResourceResponse(
                        "text/css", "utf-8", activity.assets.open("notice/notice.css")
                    )
                    // имя шрифта сверяется с шаблоном: всё прочее – 404
                    path.startsWith("/notice/fonts/") -> {
                        val name = path.removePrefix("/notice/fonts/")
                        // For example /notice/fonts/comfortaa-400-latin.woff2 is served from
                        // assets, while /notice/fonts/../x gives a 404 because its name fails
                        // FONT.
                        if (!FONT.matches(name)) missing()
                        else WebResourceResponse(
                            "font/woff2", null, activity.assets.open("notice/fonts/$name")
                        )
                    }
                    // картинки – только из папки уведомлений и по проверенному имени
                    path.startsWith("/notice/img/") ->
                        image(path.removePrefix("/notice/img/"))?.let { file ->
                            WebResourceResponse(mime(file.name), null, FileInputStream(file))
                        } ?: missing()
                    else -> missing()
                }
            }.getOrElse {
                Journal.w(TAG, "уведомление: $path не отдан", it)
                missing()
            }
        }

        /**
         * Returning true in every case keeps the WebView from navigating away, so it only ever
         * shows the page loaded by show().
         */
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            // картинку из уведомления приложение открывает само,
            // прочие ссылки уходят в другое приложение телефона
            val url = request.url
            url.toString().removePrefix(BASE + "img/").takeIf { it != url.toString() }
                ?.let { name ->
                    // убрали файл – открыть просто нечего
                    image(name)?.let {
                        Viewer.image(activity, it, "Картинка из уведомления")
                    }
                    // Returns from shouldOverrideUrlLoading itself, skipping the external-app
                    // handling below.
                    return true
                }
            // Only http, https and mailto links leave the app; links with any other scheme are
            // dropped without a message.
            if (url.scheme in setOf("http", "https", "mailto")) {
                runCatching { // браузера в самом деле может не быть
                    activity.startActivity(Intent(Intent.ACTION_VIEW, url))
                }.onFailure { Journal.w(TAG, "ссылку $url нечем открыть", it) }
            }
            return true
        }

    }
}
