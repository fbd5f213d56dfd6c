/*
 * Robolectric tests that drive MainActivity through its views and check the results in Store, the
 * cabinet reached through Valviza, TunnelService, toasts, dialogs and scheduled jobs. Views are
 * found by tag, such as "hint:tab-<name>" or "country:<id>", or by the text they show. Each test
 * builds its activity with launch(), and some sign in first so the activity starts with an
 * account. connect() answers the system VPN consent and starts TunnelService from the intent the
 * activity asked for. tick() then advances the main looper one second so posted status updates
 * reach the screen.
 */
package tech.milevel.vpn

import android.Manifest
import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import valviza.Valviza

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The activity runs in the same application context, so this Store reads what the activity
     * wrote.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store(app)
    /**
     * A profile with an address, an MTU and two countries with ids "nl" and "de"; the import, home
     * and restart tests use it as a ready key.
     */
    private val profile = """{"email":"ivan@example.com","address":"10.8.0.3/32","mtu":1420,""" +
        """"countries":[{"id":"nl","name":"Нидерланды"},{"id":"de","name":"Германия"}]}"""

    /**
     * Set only by connect() and null otherwise, so stopTunnel has nothing to destroy in tests that
     * never connect.
     */
    private var tunnel: ServiceController<TunnelService>? = null

    @After
    fun stopTunnel() {
        // Destroying the service after each test keeps a tunnel started here from still counting
        // as up in the next test.
        tunnel?.destroy()
    }

    private val MainActivity.root: View get() = window.decorView
    private fun MainActivity.tab(name: String) = root.findViewWithTag<android.widget.TextView>("hint:tab-$name")
    /**
     * A tab counts as lit when its text colour equals the brand colour; the tests have no other
     * sign of the selected tab.
     */
    private fun MainActivity.lit(name: String) = tab(name).currentTextColor == getColor(R.color.brand)
    /**
     * Sends a full key press, down then up, as a device would.
     */
    private fun MainActivity.back() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
        .forEach { dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }

    @Test
    fun tabsSwitchPagesAndLightTheirTab() {
        val a = launch()
        assertEquals("home", a.page)
        assertTrue(a.lit("home"))
        tap(a.tab("settings"))
        assertEquals("settings", a.page)
        assertTrue(a.lit("settings") && !a.lit("home"))
        tap(a.root.withText("Аккаунт"))
        assertEquals("login", a.page)
        assertTrue(TABS.none { a.lit(it) })
        assertEquals(View.GONE, a.tab("share").visibility)
    }

    @Test
    fun signInWithTheMailedCodeOpensHome() {
        val a = launch()
        tap(a.root.withText("Войти"))
        a.root.withHint("Почта").setText("anna@example.com")
        tap(a.root.withText("Получить код"))
        waitFor { a.codeSent.text.startsWith("Код отправлен") }
        a.root.withHint("Код из письма").setText(sentCode("anna@example.com"))
        waitFor { a.page == "home" }
        assertTrue(store.signedIn() && store.hasProfile())
        assertEquals("Анна Смирнова", store.accountName())
        // The signed-in account holds the "people.add" permission, so the share tab becomes
        // visible.
        assertTrue(store.can("people.add"))
        assertEquals(View.VISIBLE, a.tab("share").visibility)
    }

    @Test
    fun unknownMailAndWrongCodeSayWhy() {
        val a = launch()
        tap(a.root.withText("Войти"))
        a.root.withHint("Почта").setText("nobody@example.com")
        tap(a.root.withText("Получить код"))
        waitFor { a.codeSent.text == "Код запрошен на nobody@example.com." }
        // withText fails when no view shows the text (see the runCatching further down), so a bare
        // call like this works as an assertion.
        a.root.withText(a.codeTrouble("Такой почты нет в списке: nobody@example.com"))
        a.root.withHint("Почта").setText("ivan@example.com")
        tap(a.root.withText("Получить код"))
        waitFor { a.codeSent.text.startsWith("Код отправлен") }
        // Adds 1 to the real code, wraps at 1_000_000 and pads to six digits, so the typed code
        // always differs: a sent 999999 becomes 000000.
        a.root.withHint("Код из письма").setText("%06d".format((sentCode("ivan@example.com").toInt() + 1) % 1_000_000))
        waitFor { runCatching { a.root.withText("Неверный код") }.isSuccess }
        assertFalse(store.signedIn())
    }

    @Test
    fun anAnswerToAnOlderCodeRequestIsIgnored() {
        val a = launch()
        a.codeRequest = 2
        runBlocking { a.requestCodeTask(1, "anna@example.com") }
        assertEquals("", a.codeSent.text.toString())
        runBlocking { a.requestCodeTask(2, "anna@example.com") }
        assertTrue(a.codeSent.text.startsWith("Код отправлен на anna@example.com"))
    }

    @Test
    fun accountPageSignsOutAfterConfirming() {
        val token = signIn(app, "anna@example.com")
        val a = launch()
        tap(a.tab("settings"))
        tap(a.root.withText("Аккаунт"))
        assertEquals("account", a.page)
        // The account card shows name, mail and this device's model on three lines.
        a.root.withText("Анна Смирнова\nanna@example.com\nRobolectric")
        a.back()
        assertEquals("settings", a.page)
        assertFalse(a.isFinishing)
        tap(a.root.withText("Аккаунт"))
        tap(a.root.withText("Выйти"))
        // The confirm button sits in the dialog's own window, not in the activity's views.
        tap(ShadowDialog.getLatestDialog().window!!.decorView.withText("Выйти"))
        waitFor { !store.signedIn() }
        assertEquals("login", a.page)
        assertTrue(runCatching { Valviza.fetchProfile(CABINET, token) }.isFailure)
        tap(a.tab("home"))
        // Back from home, once signed out, finishes the activity.
        a.back()
        assertTrue(a.isFinishing)
    }

    @Test
    fun aRevokedSyncForgetsTheAccount() {
        signIn(app, "anna@example.com")
        val a = launch()
        waitFor { store.hasProfile() }
        assertEquals(View.VISIBLE, a.tab("share").visibility)
        Valviza.dropDevice(CABINET, adminToken(), "anna@example.com", store.deviceId())
        tap(a.tab("settings"))
        tap(a.root.withText("Аккаунт"))
        tap(a.root.withText("Обновить настройки"))
        waitFor { !store.signedIn() }
        assertEquals("Доступ отозван – войдите заново", ShadowToast.getTextOfLatestToast())
        assertTrue(store.hasProfile())
        assertEquals(View.GONE, a.tab("share").visibility)
    }

    @Test
    fun permsAbsentFallBackToAdminWhileEmptyDenyAll() {
        val a = launch()
        assertNull(a.permsOf(JSONObject("{}")))
        val none = a.permsOf(JSONObject("""{"perms":[]}"""))
        assertEquals(emptyList<String>(), none)
        store.saveAccount("t", "anna@example.com", "Анна", "", true, null)
        a.applyLock()
        assertEquals(View.VISIBLE, a.tab("share").visibility)
        store.saveAccount("t", "anna@example.com", "Анна", "", true, none)
        a.applyLock()
        assertEquals(View.GONE, a.tab("share").visibility)
    }

    @Test
    fun importedKeyFileBecomesTheProfile() {
        val a = launch()
        val key = File(app.filesDir, "picked.key")
        // Taps import, writes the file, then answers the picker request the activity started with
        // that file's Uri, as the system picker would.
        fun pick(text: String) {
            tap(a.root.withText("Импортировать ключ"))
            key.writeText(text)
            val asked = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(key)))
        }
        // Plain text is refused with a toast and leaves no profile; the JSON profile is taken,
        // greeted with "access accepted", and home then offers Connect.
        pick("просто текст")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertFalse(store.hasProfile())
        pick(profile)
        waitFor { store.hasProfile() }
        assertEquals("Доступ принят", ShadowToast.getTextOfLatestToast())
        assertEquals("home", a.page)
        a.root.withText("Подключить")
    }

    /** Connects through the system's consent and the service, as the host does it. */
    private fun connect(a: MainActivity): ServiceController<TunnelService> {
        // Tapping Connect first asks for VPN consent through an activity result; granting it makes
        // the activity start TunnelService with ACTION_CONNECT.
        tap(a.root.withText("Подключить"))
        val consent = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val start = shadowOf(app).nextStartedService
        assertEquals(TunnelService.ACTION_CONNECT, start.action)
        // The service is built from the exact intent the activity sent and given flags 0 and start
        // id 1.
        val service = Robolectric.buildService(TunnelService::class.java, start).create().startCommand(0, 1)
        tunnel = service
        tick()
        return service
    }

    /**
     * Advances the main looper clock one second so the service's and activity's delayed work runs.
     */
    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun homeConnectsChoosesACountryAndDisconnects() {
        store.saveProfile(profile)
        val a = launch()
        waitFor { a.root.withText("Ваш IP: ${Valviza.providerIP()}").isShown }
        val service = connect(a)
        assertTrue(TunnelService.tunnelUp())
        a.root.withText("Отключить")
        tap(a.root.findViewWithTag("country:de"))
        waitFor { JSONObject(service.get().status()).optString("country") == "de" }
        tick()
        assertEquals("Подключено · Германия", a.root.withText("Подключено · Германия").text)
        assertEquals("de", store.country())
        tap(a.root.withText("Проверить связь"))
        // A manual link check records its time in lastProbeAt.
        assertTrue(a.lastProbeAt > 0)
        tap(a.root.withText("Отключить"))
        // Disconnect sends another intent to the service; it goes to the same controller under
        // start id 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        tick()
        assertFalse(TunnelService.tunnelUp())
        a.root.withText("Отключено")
    }

    @Test
    fun autoRestartsTheTunnelWhileAChosenCountryIsSelected() {
        store.saveProfile(profile)
        val a = launch()
        val service = connect(a)
        tap(a.root.findViewWithTag("country:nl"))
        waitFor { JSONObject(service.get().status()).optString("country") == "nl" }
        assertNull(shadowOf(app).nextStartedService)
        tap(a.root.findViewWithTag("country:auto"))
        assertEquals(Store.AUTO, store.country())
        assertEquals(TunnelService.ACTION_RESTART, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun homeWithoutAKeySaysHowToGetOne() {
        val a = launch()
        a.root.withText("Ключа доступа пока нет. Войдите в аккаунт – ключ придёт сам, или импортируйте файл ключа.")
        assertFalse(a.root.findViewWithTag<View>("hint:countries").isShown)
    }

    @Test
    fun settingsRowsOpenSplitSupportAndShowTheVersion() {
        val a = launch()
        tap(a.tab("settings"))
        a.root.withText("1.8.1-beta")
        tap(a.root.withText("Раздельное туннелирование"))
        assertEquals(SplitActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        tap(a.root.withText("Поддержка"))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun startSchedulesJobsAndSyncsQuietly() {
        signIn(app, "ivan@example.com")
        val a = launch()
        waitFor { store.hasProfile() }
        assertEquals("10.8.0", Valviza.tunAddress(store.profile()).substringBeforeLast('.'))
        val jobs = app.getSystemService(JobScheduler::class.java).allPendingJobs.map { it.id }.toSet()
        assertEquals(2, jobs.size)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertEquals("home", a.page)
        assertTrue(a.lastProbeAt > 0)
        assertTrue(File(Journal.dir(app), Valviza.LogFileName).readLines().first().endsWith("телефон: ${Build.MANUFACTURER} ${Build.MODEL}, ${Support.osName()}"))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
    }
}
