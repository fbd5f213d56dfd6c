package tech.milevel.vpn

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class SplitActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = Store(app)
    private var tunnel: ServiceController<TunnelService>? = null

    @After
    fun stopTunnel() {
        tunnel?.destroy()
    }

    @Test
    fun modeTargetAndDirectRu() {
        val screen = open()
        screen.tap("Российские сайты напрямую")
        assertFalse(store.directRu())
        screen.tap("Только")
        screen.tap("Сайты")
        assertEquals(Store.MODE_ONLY, store.splitMode())
        assertEquals(Store.TARGET_SITES, store.splitTarget())
        // Без туннеля перезапускать нечего.
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun pickAppsInPickerThenClearThem() {
        install("com.example.bank", "Банк")
        install("com.example.maps", "Карты")
        store.saveSplitMode(Store.MODE_EXCEPT)
        val screen = open()
        screen.tap("Выбрать")
        waitFor { screen.shown("Карты") }
        screen.field("Поиск").setText("бан")
        assertFalse(screen.shown("Карты"))
        screen.tap("Банк")
        assertEquals(setOf("com.example.bank"), store.splitApps())
        waitFor { screen.iconOf("Банк").drawable != null }
        screen.views().first { it.contentDescription == "Назад" }.performClick()
        assertTrue(screen.shown("com.example.bank"))
        waitFor { screen.iconOf("Банк").drawable != null }
        screen.tap("Очистить")
        assertTrue(store.splitApps().isEmpty())
        assertTrue(screen.shown("Ничего не выбрано"))
    }

    @Test
    fun addSitesThenClearThem() {
        store.saveSplitMode(Store.MODE_ONLY)
        store.saveSplitTarget(Store.TARGET_SITES)
        val screen = open()
        screen.tap("Добавить")
        assertTrue(screen.shown("Введите адрес сайта"))
        screen.field("example.com").setText("  Kino.RU ")
        screen.tap("Добавить")
        assertEquals(listOf("kino.ru"), store.splitSites())
        assertTrue(screen.shown("kino.ru"))
        screen.tap("Очистить")
        assertTrue(store.splitSites().isEmpty())
        assertFalse(screen.shown("kino.ru"))
    }

    @Test
    fun changeRestartsRunningTunnel() {
        startTunnel()
        assertTrue(TunnelService.tunnelUp())
        val screen = open()
        shadowOf(app).clearStartedServices()
        screen.tap("Кроме")
        assertEquals(Store.MODE_EXCEPT, store.splitMode())
        assertEquals(TunnelService.ACTION_RESTART, shadowOf(app).nextStartedService?.action)
    }

    @Test
    fun coreGetsRulesPerMode() {
        store.saveSplitSites(listOf("kino.ru"))
        fun core() = JSONObject(store.splitConfigJson()).run {
            "${getString("mode")} ${getJSONArray("sites")} ${getBoolean("direct_ru")}"
        }
        assertEquals("off [\"kino.ru\"] true", core())
        store.saveSplitMode(Store.MODE_EXCEPT)
        assertEquals("except [\"kino.ru\"] true", core())
        store.saveSplitMode(Store.MODE_ONLY)
        store.saveSplitTarget(Store.TARGET_APPS)
        assertEquals("only [] false", core())
        store.saveSplitApps(setOf("com.example.bank"))
        assertEquals("off [] true", core())
        store.saveSplitTarget(Store.TARGET_SITES)
        assertEquals("only [\"kino.ru\"] false", core())
    }

    @Test
    fun systemTakesAppRulesForExceptAndOnlyApps() {
        val rules = listOf(
            Store.MODE_OFF to Store.TARGET_APPS, Store.MODE_EXCEPT to Store.TARGET_SITES,
            Store.MODE_ONLY to Store.TARGET_APPS, Store.MODE_ONLY to Store.TARGET_SITES,
        ).map { (mode, target) ->
            store.saveSplitMode(mode)
            store.saveSplitTarget(target)
            store.appsHandledBySystem()
        }
        assertEquals(listOf(false, true, true, false), rules)
    }

    @Test
    fun onlyAppsNoneInstalledKeepsTunnelDown() {
        store.saveSplitMode(Store.MODE_ONLY)
        store.saveSplitTarget(Store.TARGET_APPS)
        store.saveSplitApps(setOf("com.example.gone"))
        startTunnel()
        assertEquals("Ни одно выбранное приложение не установлено", TunnelService.lastError)
        assertFalse(TunnelService.tunnelUp())
    }

    private fun open() = Robolectric.buildActivity(SplitActivity::class.java).setup().get()

    private fun startTunnel() {
        store.saveProfile(
            """{"email":"ivan@example.com","address":"10.8.0.3/32","mtu":1420,"countries":[{"id":"nl","name":"Нидерланды"}]}"""
        )
        val start = Intent(app, TunnelService::class.java).setAction(TunnelService.ACTION_CONNECT)
        tunnel = Robolectric.buildService(TunnelService::class.java, start).create().startCommand(0, 1)
    }

    /** A launchable app as the launcher would list it. */
    @Suppress("DEPRECATION")
    private fun install(pkg: String, label: String) {
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        pm.addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info }
            },
        )
    }

    private fun SplitActivity.views(): List<View> {
        fun walk(v: View): List<View> = if (!v.isShown) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return walk(window.decorView)
    }

    private fun SplitActivity.label(text: String) =
        views().filterIsInstance<TextView>().first { it.text.toString() == text }

    private fun SplitActivity.shown(text: String) = views().any { it is TextView && it.text.toString() == text }

    private fun SplitActivity.field(hint: String) = views().filterIsInstance<EditText>().first { it.hint == hint }

    /** Taps where a finger would: the nearest clickable view around the text. */
    private fun SplitActivity.tap(text: String) {
        generateSequence<View>(label(text)) { it.parent as? View }.first { it.isClickable }.performClick()
    }

    /** The icon at the start of an app's row (label in a column beside it). */
    private fun SplitActivity.iconOf(label: String) = ((label(label).parent as View).parent as ViewGroup).getChildAt(0) as ImageView
}
