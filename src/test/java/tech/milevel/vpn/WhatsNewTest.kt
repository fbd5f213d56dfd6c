package tech.milevel.vpn

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class WhatsNewTest {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun launch(): MainActivity {
        Store(app).saveProfile(
            "{\"email\":\"ivan@example.com\",\"address\":\"10.8.0.3/32\",\"mtu\":1420," +
                "\"countries\":[{\"id\":\"nl\",\"name\":\"Нидерланды\"}]}"
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The launch has already stored the app's version; go back to an earlier build's state.
        WhatsNew.done(app, WhatsNew.BEFORE)
        return activity
    }

    private fun overlay(activity: MainActivity): HintOverlay? {
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<HintOverlay>().singleOrNull()
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun tap(v: View) {
        assertTrue(v.performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tourWalksFoundStepsOnTheirPagesAndIsRecordedWhenOver() {
        val activity = launch()
        activity.startTour(WhatsNew.TEST_SETS)
        shadowOf(Looper.getMainLooper()).idle()
        // The steps without a view ("Этого пункта нет", "Нет пункта") are passed over.
        val walk = listOf(
            "Проверка подсказок" to "tab-settings",
            "Раздельное туннелирование" to "split",
            "Страны" to "countries",
            "Аккаунт" to "account-row",
        )
        for ((i, step) in walk.withIndex()) {
            val (title, key) = step
            val shown = overlay(activity)!!
            assertTrue(texts(shown).toString(), title in texts(shown))
            // The page holding the step's view is the one opened.
            assertTrue(key, HintTour.find(activity, key)!!.isShown)
            val next = shown.findViewWithTag<TextView>(LABEL_TAG)
            assertEquals(if (i == walk.lastIndex) "Понятно" else "Дальше", next.text.toString())
            tap(next)
        }
        assertNull(overlay(activity))
        assertEquals("", WhatsNew.since(app, "0.0.1", true))
    }

    @Test
    fun closingEndsTourAndIsRecorded() {
        val activity = launch()
        activity.startTour(WhatsNew.TEST_SETS)
        shadowOf(Looper.getMainLooper()).idle()
        val close = ArrayList<View>()
        overlay(activity)!!.findViewsWithText(close, "Закрыть", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        tap(close.single())
        assertNull(overlay(activity))
        assertEquals("", WhatsNew.since(app, "0.0.1", true))
    }

    @Test
    fun freshInstallShowsNothingAndLaterUpdateStartsFromIt() {
        assertEquals("", WhatsNew.since(app, "1.9.0", false))
        assertEquals("1.9.0", WhatsNew.since(app, "1.10.0", true))
    }

    @Test
    fun earlierBuildWithoutStoredVersionStartsFromBefore() {
        assertEquals(WhatsNew.BEFORE, WhatsNew.since(app, "1.9.0", true))
    }

    @Test
    fun storedSameVersionShowsNothing() {
        WhatsNew.done(app, "1.9.0")
        assertEquals("", WhatsNew.since(app, "1.9.0", true))
    }

    @Test
    fun laterSetIsNotPickedForCurrentBuild() {
        val entries = WhatsNew.pick(WhatsNew.SETS, WhatsNew.BEFORE, BuildConfig.VERSION_NAME) { View(app) }
        assertTrue(entries.isEmpty())
    }
}
