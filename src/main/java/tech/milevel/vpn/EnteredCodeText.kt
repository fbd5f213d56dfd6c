package tech.milevel.vpn

import android.widget.EditText

// Текст из поля кода: то, что ввёл человек.
internal object EnteredCodeText : (EditText) -> CharSequence { override fun invoke(code: EditText) = code.text.toString() }
