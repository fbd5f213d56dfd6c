package tech.milevel.vpn

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.Cabinet
import valviza.Valviza

/** Runs the main looper until [done] holds; background work (Dispatchers.IO) gets real time. */
internal fun waitFor(timeoutMs: Long = 5_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "не дождался" }
        Thread.sleep(10)
    }
}

/** The sign-in code the cabinet last sent to [email], read from the outbox as a person would. */
internal fun sentCode(email: String): String = File(Cabinet.outbox(), "code-$email.txt").readText().trim()

/** Signs a seeded person in through the core and stores the account; returns the token. */
internal fun signIn(context: Context, email: String): String {
    val store = Store(context)
    Valviza.requestCode(CABINET, email)
    val answer = JSONObject(Valviza.signIn(CABINET, email, sentCode(email), "Robolectric", store.deviceId()))
    val perms = answer.getJSONArray("perms").let { a -> List(a.length()) { a.getString(it) } }
    val token = answer.getString("token")
    store.saveAccount(token, email, answer.optString("name"), answer.optString("device"), answer.optBoolean("admin"), perms)
    return token
}

/** The app as the launcher starts it. */
internal fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** The shown text view that says exactly [text]. */
internal fun View.withText(text: String): TextView = textViews(this).firstOrNull { it.isShown && it.text.toString() == text }
    ?: error("нет «$text» на экране")

private fun textViews(v: View): List<TextView> = when (v) {
    is TextView -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) }
    else -> emptyList()
}

/** Whether [text] is on screen. */
internal fun View.shows(text: String) = runCatching { withText(text) }.isSuccess

/** The shown input field whose hint is [hint]. */
internal fun View.withHint(hint: String): android.widget.EditText =
    textViews(this).filterIsInstance<android.widget.EditText>().firstOrNull { it.isShown && it.hint == hint }
        ?: error("нет поля «$hint»")

/** A token of the seeded admin, signed in on another device (nothing stored here). */
internal fun adminToken(): String {
    Valviza.requestCode(CABINET, "anna@example.com")
    return JSONObject(Valviza.signIn(CABINET, "anna@example.com", sentCode("anna@example.com"), "Ноутбук", "anna-laptop"))
        .getString("token")
}

/** Taps [v] as a person would (the touch lands on it or its clickable row) and lets the screen settle. */
internal fun tap(v: View) {
    check(v.isShown) { "не видно: $v" }
    var target = v
    while (!target.isClickable && target.parent is View) target = target.parent as View
    target.performClick()
    waitFor { true }
}
