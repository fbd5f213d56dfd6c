/*
 * Builds a modal confirmation as a full-screen translucent Dialog: a dim scrim holds a centred
 * card with a title, a message and two equal-width buttons. Tapping the scrim or the cancel button
 * calls dialog.cancel(), while confirm dismisses the dialog and then runs the action. On API 31
 * and newer, the activity's first content child is blurred while the dialog is shown, and a
 * dismiss listener clears the blur. countForm picks a Russian plural form from the last one or two
 * digits of a number.
 */
package tech.milevel.vpn

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import kotlin.math.min

/** Затемнение фона.*/
private const val DIM = 0x73000000

/** Наибольшая ширина окна, dp. */
private const val MAX_WIDTH = 320

/**
 * Подтверждение опасного действия в своём окне. На Android 12 (API 31) и новее
 * экран за окном размывается.
 */
fun Activity.confirmDanger(
    title: String,
    text: String,
    ok: String,
    action: () -> Unit,
) {
    // Converts dp to pixels with the display density and truncates toward zero; for example, at
    // density 2.75, dp(3) gives 8.25, which becomes 8.
    fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        v.toFloat(),
        resources.displayMetrics
    ).toInt()

    @ColorInt
    fun color(@ColorRes res: Int) = resources.getColor(res, theme)

    val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
    val card = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            cornerRadius = dp(12).toFloat()
            setColor(color(R.color.panel))
            setStroke(dp(1), color(R.color.border))
        }
        setPadding(dp(16), dp(18), dp(16), dp(16))
        isClickable = true // касание в карточке не «проваливается» к фону и не закрывает диалог
    }

    card.addView(TextView(this).apply {
        this.text = title
        textSize = 17f
        heading()
        setTextColor(color(R.color.text))
        setPadding(0, 0, 0, titleGap())
    })
    card.addView(TextView(this).apply {
        this.text = text
        textSize = 14f
        setTextColor(color(R.color.muted))
        textLines()
        setPadding(0, 0, 0, blockGap())
    })

    val buttons = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
    }
    // Cancel still ends in dismissal, so the dismiss listener that removes the blur runs on this
    // path too.
    val cancel = button(
        label = "Отмена",
        textColor = color(R.color.text),
        stroke = color(R.color.border)
    ) { dialog.cancel() }
    val confirm = button(
        label = ok,
        textColor = color(R.color.danger),
        stroke = color(R.color.danger),
    ) {
        // Dismiss is used instead of cancel, and the action runs only on this path.
        dialog.dismiss()
        action()
    }
    // Both buttons have zero width and weight 1, so they split the row equally after the 8 dp gap.
    buttons.addView(cancel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        .apply { marginEnd = dp(8) })
    buttons.addView(confirm, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    card.addView(buttons)

    // The card is the screen width less 24 dp on each side, capped at 320 dp; a 360 dp screen
    // gives 312 dp, and a 600 dp screen gives 320 dp.
    val width = min(resources.displayMetrics.widthPixels - dp(48), dp(MAX_WIDTH))
    // Полупрозрачный слой на весь экран: он и затемняет фон, и ловит касание мимо карточки.
    val scrim = FrameLayout(this).apply {
        setBackgroundColor(DIM)
        setOnClickListener { dialog.cancel() }
        addView(card, FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
    dialog.setContentView(scrim)
    // The window has to fill the screen so the scrim covers everything and receives taps outside
    // the card.
    dialog.window?.setLayout(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
    )
    // Убираем подложку окна, чтобы был виден экран за диалогом.
    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

    // Размываем экран за диалогом, пока диалог открыт.
    val screen = findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
    // RenderEffect exists only from API 31, so older devices get only the dim.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && screen != null) {
        // The blur radius is in pixels and is the same on both axes.
        val r = dp(3).toFloat()
        screen.setRenderEffect(RenderEffect.createBlurEffect(r, r, Shader.TileMode.CLAMP))
        // The buttons, a scrim tap and cancelling all end in dismissal, so the blur is removed in
        // each of these cases.
        dialog.setOnDismissListener { screen.setRenderEffect(null) }
    }
    dialog.show()
}

/** Кнопка диалога. */
private fun Activity.button(
    label: String,
    @ColorInt textColor: Int,
    @ColorInt stroke: Int,
    onClick: () -> Unit,
) = TextView(this).apply {
    // These are local copies of confirmDanger's helpers, which are not in scope here; the dp
    // conversion truncates in the same way.
    fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
    fun color(@ColorRes res: Int) = resources.getColor(res, theme)

    this.text = label
    textSize = 14f
    gravity = Gravity.CENTER
    setTextColor(textColor)
    background = GradientDrawable().apply {
        cornerRadius = dp(8).toFloat()
        // The button fill matches the card, so only the text and stroke colours tell the two
        // buttons apart.
        setColor(color(R.color.panel))
        setStroke(dp(1), stroke)
    }
    setPadding(dp(12), dp(9), dp(12), dp(9))
    setOnClickListener { onClick() }
}

/** Слово с числом: в русском своя форма для 1, для 2-4 и для остальных; 11-14 берут последнюю. */
fun countForm(
    n: Int,
    one: String,
    few: String,
    many: String,
): String {
    // The last two digits are checked first so that 11 to 14 take many: 12 and 112 give many, 21
    // gives one, 23 gives few, 25 gives many. Negative n keeps a negative remainder, so -1 falls
    // to many.
    val tail = n % 100
    if (tail in 11..14) return many
    return when (n % 10) {
        1 -> one
        in 2..4 -> few
        else -> many
    }
}
