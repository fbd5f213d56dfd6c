/*
 * Sets a text view's typeface from a bundled font resource, looked up again on each call.
 */
package tech.milevel.vpn

import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

/** Шрифт заголовков — Comfortaa Bold. */
fun TextView.heading() {
    typeface = ResourcesCompat.getFont(context, R.font.comfortaa_bold)
}
