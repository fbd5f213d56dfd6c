package tech.milevel.vpn

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.content.Intent
import android.os.Looper
import android.view.View
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import standin.Cabinet
import standin.ShadowValviza
import valviza.Valviza

/** The cabinet as a slow server: a reload of the feed waits for [gate]; [more] says, per further page, whether it was asked on the main thread. */
@Implements(value = Valviza::class, isInAndroidSdk = false)
class SlowFeed : ShadowValviza() {
    /**
     * Kept in a companion because the shadow method is static and the test reads and replaces
     * these values directly.
     */
    companion object {
        @Volatile var gate = CountDownLatch(0)
        /**
         * Copy-on-write because the fetching thread appends while the test thread reads.
         */
        val more = CopyOnWriteArrayList<Boolean>()

        @JvmStatic @Implementation(methodName = "fetchNotices")
        fun slowFetchNotices(server: String, token: String, imagesDir: String, after: String, limit: Long): String {
            // An empty after marks a reload from the first page, which waits on gate; any later
            // page instead records whether it was asked on the main looper.
            if (after.isEmpty()) gate.await() else more.add(Looper.myLooper() == Looper.getMainLooper())
            return Cabinet.fetchNotices(token, imagesDir, after, limit)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = Store(app)
    private val manager = app.getSystemService(NotificationManager::class.java)

    private val MainActivity.root: View get() = window.decorView
    private fun MainActivity.tab() = root.findViewWithTag<android.widget.TextView>("hint:tab-notices")
    /**
     * The notification posted under this id, or null; id 4202 carries the update announcement and
     * 4204 the news summary in these tests.
     */
    private fun posted(id: Int): Notification? = shadowOf(manager).getNotification(id)
    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)

    @Test
    @Config(shadows = [SlowFeed::class])
    fun feedShowsMoreAndMarksAllRead() {
        signIn(app, "ivan@example.com")
        val a = launch()
        tap(a.tab())
        waitFor { Notices.list(store).size == 20 && a.root.shows("● " + Notices.list(store).first().title) }
        val first = Notices.list(store).first()
        assertEquals("Уведомления · 25", a.tab().text.toString())
        // Opened again while the server is slow: «Показать ещё» waits for the reload, off the main thread.
        tap(a.root.findViewWithTag("hint:tab-home"))
        SlowFeed.gate = CountDownLatch(1)
        tap(a.tab())
        tap(a.root.withText("Показать ещё"))
        Thread.sleep(200)
        waitFor { true }
        // Even 200 ms after "show more" was tapped, no later page has been asked for while the
        // reload is held.
        assertEquals(emptyList<Boolean>(), SlowFeed.more)
        SlowFeed.gate.countDown()
        waitFor { Notices.list(store).size == 25 && !a.root.shows("Показать ещё") }
        assertEquals(listOf(false), SlowFeed.more)
        tap(a.root.withText("Прочитать все"))
        // Marking all read zeroes the count, drops it from the tab label and removes the bullet;
        // the server receives all 25 reads.
        assertEquals(0, Notices.unreadCount(store))
        assertEquals("Уведомления", a.tab().text.toString())
        a.root.withText(first.title)
        waitFor { Cabinet.noticesRead().size == 25 }
    }

    @Test
    fun aNewerReleaseOffersTheVerifiedUpdateToTheInstaller() {
        signIn(app, "ivan@example.com")
        val a = launch()
        tap(a.tab())
        waitFor { a.root.findViewWithTag<View>("notice:news-2025-11-18") != null }
        tap(a.root.findViewWithTag("notice:news-2025-11-18"))
        assertEquals("notice", a.page)
        assertFalse(a.root.shows("Обновить приложение"))
        // The back control is matched by content description, and only the first one shown is
        // tapped, since several views may carry it.
        val back = ArrayList<View>().also { a.root.findViewsWithText(it, "Назад", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        tap(back.first { it.isShown })
        assertEquals("notices", a.page)
        tap(a.root.findViewWithTag("notice:rel-1.9.0"))
        val update = a.root.withText("Обновить приложение")
        assertFalse(Notices.list(store).first { it.id == "rel-1.9.0" }.unread)
        waitFor { "rel-1.9.0" in Cabinet.noticesRead() }
        Valviza.useUpdateManifest(File(app.filesDir, "none.json").path)
        tap(update)
        waitFor { a.root.shows("Новой версии нет") }
        Valviza.useUpdateManifest("")
        tap(update)
        // The "no new version" line clears when a new update attempt starts.
        assertFalse(a.root.shows("Новой версии нет"))
        waitFor { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        val install = shadowOf(a).nextStartedActivity
        val asked = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions!!
        assertTrue(android.Manifest.permission.REQUEST_INSTALL_PACKAGES in asked)
        assertEquals("content://tech.milevel.vpn.files/updates/update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun aFileWithTheWrongSha256IsDropped() {
        val a = launch()
        val answer = JSONObject(UpdateJob.checkUpdateJson("1.8.1-beta"))
        val bad = Ref.BooleanRef()
        assertNull(a.downloadUpdate(answer.getString("url"), "0".repeat(64), bad))
        assertTrue(bad.element)
        assertFalse(File(a.cacheDir, "update.apk").exists())
        val good = Ref.BooleanRef()
        assertNotNull(a.downloadUpdate(answer.getString("url"), answer.getString("sha256"), good))
        assertFalse(good.element)
        // Asking from the newest version yields an empty answer: nothing newer exists.
        assertEquals("", UpdateJob.checkUpdateJson("1.9.0"))
    }

    @Test
    fun notificationTapsOpenTheFeedANoticeOrTheInstaller() {
        signIn(app, "ivan@example.com")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controller.get()
        controller.newIntent(Intent().putExtra(UpdateJob.EXTRA_UPDATE_OPENED, "1.9.0"))
        assertEquals("notices", a.page)
        waitFor { Notices.release(store, "1.9.0") != null }
        controller.newIntent(Intent().putExtra(Notices.EXTRA_NOTICE, "news-2025-11-02"))
        assertEquals("notice", a.page)
        assertFalse(Notices.list(store).first { it.id == "news-2025-11-02" }.unread)
        controller.newIntent(Intent().putExtra(Notices.EXTRA_OPEN, true))
        assertEquals("notices", a.page)
        controller.newIntent(Intent().putExtra(UpdateJob.EXTRA_UPDATE_OPENED, "1.9.0"))
        assertEquals("1.9.0", store.updateOpened())
        assertEquals("notice", a.page)
        controller.newIntent(Intent().putExtra(Notices.EXTRA_INSTALL, 4204))
        waitFor { shadowOf(a).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
    }

    @Test
    fun backgroundJobsAnnounceTheUpdateAndTheNews() {
        signIn(app, "ivan@example.com")
        UpdateJob.schedule(app)
        val ids = app.getSystemService(android.app.job.JobScheduler::class.java).allPendingJobs.map { it.id }.sorted()
        for (id in ids) {
            val job = Robolectric.buildService(UpdateJob::class.java).create().get()
            // Only the job id matters here; the other JobParameters arguments are left empty.
            job.onStartJob(JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null))
            waitFor { shadowOf(job).isJobFinished }
        }
        assertEquals("1.9.0", store.updateNotified())
        assertEquals("Вышла новая версия MileVel VPN", posted(4202)!!.title())
        // The release already announced as an update is only marked shown, not counted as news.
        assertEquals("Новых уведомлений: 19", posted(4204)!!.title())
        assertTrue("rel-1.9.0" in store.noticesNotified())
    }

    @Test
    fun freshNewsWithoutAnAnnouncedUpdateOffersTheInstall() {
        signIn(app, "ivan@example.com")
        Notices.check(app)
        val news = posted(4204)!!
        assertEquals("Новых уведомлений: 20", news.title())
        assertEquals("Обновить", news.actions.single().title)
        assertEquals("1.9.0", store.updateNotified())
    }

    @Test
    fun tunnelTickChecksNoticesEveryFiveMinutes() {
        signIn(app, "ivan@example.com")
        store.saveProfile("""{"email":"ivan@example.com","address":"10.8.0.3/32","mtu":1420,"countries":[{"id":"nl","name":"Нидерланды"}]}""")
        val service = Robolectric.buildService(TunnelService::class.java,
            Intent().setAction(TunnelService.ACTION_CONNECT)).create().startCommand(0, 1)
        assertTrue(TunnelService.tunnelUp())
        assertNull(posted(4204))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        waitFor { posted(4204) != null }
        service.destroy()
    }

    @Test
    fun alertsWaitHalfAnHourAfterTheNotificationLeft() {
        manager.notify(4204, Notification.Builder(app, "news").setSmallIcon(R.drawable.ic_bell).build())
        store.saveAlertGone("news", 5)
        assertFalse(Alerts.due(app, store, "news", 4204))
        assertEquals(0L, store.alertGone("news"))
        manager.cancelAll()
        assertFalse(Alerts.due(app, store, "news", 4204))
        assertTrue(store.alertGone("news") > 0)
        assertFalse(Alerts.due(app, store, "news", 4204))
        store.saveAlertGone("news", System.currentTimeMillis() - Alerts.REMIND_MS)
        assertTrue(Alerts.due(app, store, "news", 4204))
    }

    @Test
    fun aSwipedNotificationStampsItsSlot() {
        val swiped = shadowOf(Alerts.dismissed(app, "update")).savedIntent
        assertEquals(AlertDismissed::class.java.name, swiped.component!!.className)
        AlertDismissed().onReceive(app, swiped)
        assertTrue(store.alertGone("update") > 0)
    }

    @Test
    fun remindRepeatsOnlyAnUnopenedUpdateWithoutItsReleaseNote() {
        val long = System.currentTimeMillis() - Alerts.REMIND_MS - 1
        store.markUpdateNotified("1.9.0")
        store.markUpdateOpened("1.9.0")
        store.saveAlertGone("update", long)
        UpdateJob.remind(app, store)
        assertNull(posted(4202))
        store.markUpdateOpened("")
        store.saveNotices("""[{"id":"r","kind":"release","version":"1.9.0"}]""", "")
        UpdateJob.remind(app, store)
        assertNull(posted(4202))
        store.saveNotices("[]", "")
        UpdateJob.remind(app, store)
        assertNotNull(posted(4202))
    }

    @Test
    fun refreshReloadsAtLeastAPageAndMoreAddsNoRepeats() {
        signIn(app, "ivan@example.com")
        store.saveNotices(JSONArray(List(7) { JSONObject().put("id", "old-$it") }).toString(), "")
        Notices.refresh(app, store)
        assertEquals(20, Notices.list(store).size)
        assertTrue(Notices.hasMore(store))
        // The next page's first entry is already stored: more() must not add it again.
        val all = JSONArray(store.notices())
        // A limit of 21 from the start returns the first page plus one entry, so index 20 is the
        // next page's first entry.
        val next = JSONObject(Valviza.fetchNotices(CABINET, store.accountToken(), "", "", 21)).getJSONArray("notices")
        all.put(next.getJSONObject(20))
        store.saveNotices(all.toString(), store.noticesNext())
        assertTrue(Notices.more(app, store))
        val ids = Notices.list(store).map { it.id }
        assertEquals(25, ids.size)
        assertEquals(ids.size, ids.toSet().size)
        // All 25 are loaded, so a further more() reports nothing added.
        assertFalse(Notices.more(app, store))
    }
}
