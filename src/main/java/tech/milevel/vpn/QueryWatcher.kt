package tech.milevel.vpn

import android.text.Editable
import android.text.TextWatcher

/** Passes the trimmed, lower-cased text to onQuery after each change. */
internal class QueryWatcher(private val onQuery: (String) -> Unit) : TextWatcher {
    /**
     * Empty text or a null Editable sends an empty string, never null.
     */
    override fun afterTextChanged(s: Editable?) {
        onQuery(s?.toString()?.trim()?.lowercase().orEmpty())
    }

    /**
     * Only the final text matters, so the other callbacks do nothing.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
