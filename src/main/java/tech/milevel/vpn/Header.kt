/*
 * Builds a rounded, bordered text button for a header row. The danger flag switches both the text
 * and the border to the danger colour. The button starts hidden, so callers must make it visible.
 */
package tech.milevel.vpn

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** Кнопка в шапке. По умолчанию скрыта. */
fun headAction(context: Context, text: String, danger: Boolean, onClick: () -> Unit): TextView {
    return TextView(context).apply {
        // Converts dp to pixels and truncates; 8 dp at density 2.0 gives 16 px.
        fun dp(v: Int) = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), context.resources.displayMetrics
        ).toInt()

        // One colour serves the text and, when danger is set, the border as well.
        val color = context.resources.getColor(
            if (danger) R.color.danger else R.color.text, context.theme
        )
        this.text = text
        textSize = 14f
        setTextColor(color)
        gravity = Gravity.CENTER
        background = GradientDrawable().apply {
            cornerRadius = dp(8).toFloat()
            setColor(context.resources.getColor(R.color.panel, context.theme))
            val border = if (danger) color else context.resources.getColor(R.color.border, context.theme)
            setStroke(dp(1), border)
        }
        setPadding(dp(12), 0, dp(12), 0)
        // The height follows the parent row and the vertical padding is zero, so the text is
        // centred by gravity; these are LinearLayout params.
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        visibility = View.GONE
        setOnClickListener { onClick() }
    }
}
