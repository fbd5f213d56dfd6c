package tech.milevel.vpn

/** Returns the error's message with a capitalized first letter, falling back to a generic label. */
fun errText(e: Throwable, fallback: String = "Не получилось"): String {
    // A null or blank message uses the fallback.
    val m = e.message?.takeIf { it.isNotBlank() } ?: fallback
    // Only the first character changes, e.g. "timeout" becomes "Timeout".
    return m.replaceFirstChar { it.uppercase() }
}

/** The same text as [errText], for use on the error itself. */
@JvmName("errTextOf")
fun Throwable.errText(fallback: String = "Не получилось"): String = errText(this, fallback)
