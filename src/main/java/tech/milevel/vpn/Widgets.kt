package tech.milevel.vpn

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** Размер в dp → пиксели (чтобы рамка/граница были тонкими на любой плотности). */
private fun Context.px(v: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

/** Цвет из ресурсов с учётом темы. */
private fun Context.tone(res: Int) = resources.getColor(res, theme)

/**
 * Вертикальный контейнер-карточка с рамкой и разделителями между строками ([cardLook]).
 */
fun Context.panelCard(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    // A new card starts with the bordered look switched on.
    cardLook(true)
}

/**
 * Включает ([on] = true) или снимает вид карточки. Включённый вид - закруглённый панельный фон
 * с рамкой; разделитель между строками того же цвета, что рамка, а отступ внутри равен толщине
 * рамки. При [on] = false фон, разделители и отступы снимаются.
 */
fun LinearLayout.cardLook(on: Boolean) {
    val ctx = context
    if (!on) {
        // Background, dividers and padding are all reset together, so no leftover border or inset
        // remains after toggling off.
        background = null
        showDividers = LinearLayout.SHOW_DIVIDER_NONE
        setPadding(0, 0, 0, 0)
        return
    }
    background = GradientDrawable().apply {
        cornerRadius = ctx.px(10).toFloat()
        setColor(ctx.tone(R.color.panel))
        setStroke(ctx.px(1), ctx.tone(R.color.border))
    }
    dividerDrawable = GradientDrawable().apply {
        setColor(ctx.tone(R.color.border))
        // Only the height matters for a vertical layout. The width of 0 lets the divider stretch
        // across the row, 1dp thick like the border.
        setSize(0, ctx.px(1))
    }
    showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
    val inset = ctx.px(1)
    // The padding equals the stroke width, so child rows sit inside the border and don't cover it.
    setPadding(inset, inset, inset, inset)
}

/**
 * Оформляет текстовое поле: панельный фон с рамкой и высота под кнопку (@dimen/button_height).
 * [centered] - текст по центру, иначе по левому краю.
 */
fun Context.styleField(field: EditText, centered: Boolean = false): EditText {
    field.textSize = 15f
    field.setTextColor(tone(R.color.text))
    field.setHintTextColor(tone(R.color.muted))
    field.background = GradientDrawable().apply {
        cornerRadius = px(8).toFloat()
        setColor(tone(R.color.panel))
        setStroke(px(1), tone(R.color.border))
    }
    // Fields use the same height as buttons, so they line up in shared rows.
    val height = field.resources.getDimensionPixelSize(R.dimen.button_height)
    field.minHeight = height
    // Both limits are set, for the same reason as in the remove button.
    field.minimumHeight = height
    field.gravity = (if (centered) Gravity.CENTER_HORIZONTAL else Gravity.START) or Gravity.CENTER_VERTICAL
    // Vertical padding is 0, so minHeight alone sets the height and CENTER_VERTICAL keeps the text
    // in the middle.
    field.setPadding(px(12), 0, px(12), 0)
    return field
}

/** Главное название строки списка настроек (единый стиль по всему приложению). */
fun Context.rowTitle(text: String): TextView = TextView(this).apply {
    this.text = text
    textSize = 15f
    setTextColor(tone(R.color.text))
}

/** Небольшой бледный подзаголовок строки - под названием. */
fun Context.rowSub(text: String): TextView = TextView(this).apply {
    this.text = text
    textSize = 12f
    setTextColor(tone(R.color.muted))
    // The gap above comes from the sub_gap dimension, so every subtitle sits the same distance
    // below its title.
    setPadding(0, resources.getDimensionPixelSize(R.dimen.sub_gap), 0, 0)
}

/**
 * Однострочное поле ввода единого вида с подсказкой [hint]. [type] - inputType.
 */
fun Context.inputField(hint: String, type: Int = InputType.TYPE_CLASS_TEXT): EditText {
    return styleField(EditText(this).apply {
        this.hint = hint
        inputType = type
        // The single-line setting is applied before styleField, and styleField leaves inputType
        // and the line limit unchanged.
        setSingleLine()
    })
}

/** Отступ под заголовком (@dimen/title_gap). */
fun View.titleGap(): Int = resources.getDimensionPixelSize(R.dimen.title_gap)

/** Отступ между блоками (@dimen/block_gap). */
fun View.blockGap(): Int = resources.getDimensionPixelSize(R.dimen.block_gap)

/** Поле экрана по краям (@dimen/screen_pad). */
fun View.screenPad(): Int = resources.getDimensionPixelSize(R.dimen.screen_pad)

/** Отступ между разделами (@dimen/section_gap). */
fun View.sectionGap(): Int = resources.getDimensionPixelSize(R.dimen.section_gap)

/** Многострочный текст с чуть большим межстрочным интервалом, чтобы абзацы читались легко. */
fun TextView.textLines() {
    isSingleLine = false
    setLineSpacing(0f, 1.2f)
}
