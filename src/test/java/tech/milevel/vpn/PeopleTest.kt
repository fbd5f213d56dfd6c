/*
 * Tests for the share tab, where an account with the "people.add" permission manages the people in
 * the cabinet. openShare signs in that account, opens the tab and waits for the list, whose rows
 * are tagged "person:<mail>". person() reads the cabinet directly, so each test checks that a
 * change really reached the server, not only the screen. confirm taps the named button in the
 * latest dialog, which every destructive action asks for.
 */
package tech.milevel.vpn

import android.view.View
import android.widget.Button
import android.widget.Switch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import valviza.Valviza

@RunWith(RobolectricTestRunner::class)
class PeopleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store(app)

    private val MainActivity.root: View get() = window.decorView
    /**
     * Null when no row for this mail is in the list, which the tests use to check filtering and
     * removal.
     */
    private fun MainActivity.row(email: String) = root.findViewWithTag<View>("person:$email")

    /** The admin opens the share tab and waits for the list. */
    private fun openShare(): MainActivity {
        signIn(app, "anna@example.com")
        val a = launch()
        tap(a.root.findViewWithTag("hint:tab-share"))
        waitFor { a.row("ivan@example.com") != null }
        return a
    }

    /** What the cabinet now holds for [email], or null. */
    private fun person(email: String): JSONObject? {
        // Reads with the signed-in account's token and returns the first entry whose mail matches.
        val people = JSONObject(Valviza.people(CABINET, store.accountToken())).getJSONArray("people")
        return (0 until people.length()).map { people.getJSONObject(it) }.firstOrNull { it.optString("email") == email }
    }

    private fun confirm(ok: String) = tap(ShadowDialog.getLatestDialog().window!!.decorView.withText(ok))

    @Test
    fun searchFiltersByNameOrMail() {
        val a = openShare()
        a.root.withHint("Поиск по имени или почте").setText("ольга")
        assertTrue(a.row("olga@example.com").isShown)
        assertNull(a.row("ivan@example.com"))
        a.root.withHint("Поиск по имени или почте").setText(" IVAN@ ")
        assertTrue(a.row("ivan@example.com").isShown)
        assertNull(a.row("anna@example.com"))
    }

    @Test
    fun addsAPersonButNotAMalformedMail() {
        val a = openShare()
        a.root.withHint("Почта").setText("petr@example.com")
        a.root.withHint("Имя").setText("Пётр Ильин")
        tap(a.root.withText("Добавить"))
        waitFor { a.row("petr@example.com") != null }
        assertEquals("", a.root.withHint("Почта").text.toString())
        a.root.withHint("Почта").setText("petr-at-example")
        tap(a.root.withText("Добавить"))
        waitFor { a.root.shows("Неверная почта") }
        assertEquals(4, JSONObject(Valviza.people(CABINET, store.accountToken())).getJSONArray("people").length())
        // A later change that works clears the error.
        a.root.withHint("Почта").setText("vera@example.com")
        tap(a.root.withText("Добавить"))
        waitFor { a.row("vera@example.com") != null }
        assertFalse(a.root.shows("Неверная почта"))
    }

    @Test
    fun cardSavesNameAndMailThenSaysSo() {
        val a = openShare()
        tap(a.row("ivan@example.com"))
        a.root.withHint("Имя").setText("Иван Сидоров")
        a.root.withHint("Почта").setText("sidorov@example.com")
        val save = a.root.withText("Сохранить") as Button
        save.performClick()
        assertFalse(save.isEnabled)
        assertEquals("Сохраняю…", save.text.toString())
        waitFor { a.root.shows("Сохранено. Код для входа теперь придёт на sidorov@example.com.") }
        assertEquals("Иван Сидоров", person("sidorov@example.com")!!.optString("name"))
        assertEquals("sidorov@example.com", a.openedPerson!!.optString("email"))
    }

    @Test
    fun aFailedSaveRestoresTheButton() {
        val a = openShare()
        tap(a.row("ivan@example.com"))
        a.root.withHint("Почта").setText("sidorov")
        val save = a.root.withText("Сохранить") as Button
        save.performClick()
        waitFor { a.root.shows("Неверная почта") }
        assertTrue(save.isEnabled)
        assertEquals("Сохранить", save.text.toString())
        assertEquals(1f, save.alpha)
    }

    @Test
    fun cardChangesAccessAdminRoleAndDevices() {
        val a = openShare()
        tap(a.row("ivan@example.com"))
        tap(a.root.withText("Закрыть доступ"))
        confirm("Закрыть")
        waitFor { a.root.shows("Открыть доступ") }
        assertFalse(person("ivan@example.com")!!.optBoolean("access"))
        tap(a.root.withText("Открыть доступ"))
        waitFor { a.root.shows("Закрыть доступ") }
        tap(a.root.withText("Администратор"))
        waitFor { (a.root.withText("Администратор") as Switch).isChecked && person("ivan@example.com")!!.optBoolean("admin") }
        tap(a.root.findViewWithTag("role:staff"))
        waitFor { person("ivan@example.com")!!.optString("role") == "staff" }
        tap(a.root.findViewWithTag("device:ivan-galaxy-s23"))
        confirm("Отвязать")
        waitFor { a.root.findViewWithTag<View>("device:ivan-galaxy-s23") == null }
        tap(a.root.withText("Отвязать все устройства"))
        confirm("Отвязать")
        waitFor { a.root.shows("Устройств нет") }
        assertEquals(0, person("ivan@example.com")!!.getJSONArray("devices").length())
    }

    @Test
    fun removingAPersonGoesBackToTheList() {
        val a = openShare()
        tap(a.row("olga@example.com"))
        tap(a.root.withText("Удалить человека"))
        confirm("Удалить")
        waitFor { a.openedPerson == null && a.row("olga@example.com") == null }
        assertTrue(a.row("ivan@example.com").isShown)
        assertNull(person("olga@example.com"))
    }

    @Test
    fun aCardWhosePersonVanishedFallsBackToTheList() {
        val a = openShare()
        tap(a.row("ivan@example.com"))
        Valviza.removePerson(CABINET, adminToken(), "ivan@example.com")
        a.refreshPeople()
        waitFor { a.openedPerson == null && a.row("anna@example.com")?.isShown == true }
        assertNull(a.row("ivan@example.com"))
    }

    @Test
    fun withoutPeopleAddTheShareTabGoes() {
        val a = openShare()
        Valviza.setRole(CABINET, adminToken(), "anna@example.com", "guest")
        a.refreshPeople()
        waitFor { !a.peopleCanAdd }
        assertEquals(View.GONE, a.root.findViewWithTag<View>("hint:tab-share").visibility)
        assertEquals("home", a.page)
    }

    @Test
    fun aPlainPersonSeesNoShareTab() {
        signIn(app, "ivan@example.com")
        val a = launch()
        assertEquals(View.GONE, a.root.findViewWithTag<View>("hint:tab-share").visibility)
    }
}
