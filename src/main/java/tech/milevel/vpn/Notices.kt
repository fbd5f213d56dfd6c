/*
 * Keeps a locally stored copy of the server's notice feed and turns unseen entries into one system
 * notification. check, or a caller of refresh and notifyNew, reloads the feed first and then
 * decides what to show, in that order. All state lives in Store: the feed JSON, the paging cursor,
 * the full id set, and the read and notified id sets. refresh prunes the read and notified sets to
 * the known ids. notifyFresh and remindNews pick entries from those sets, and post builds the
 * notification and reports whether it was shown and which version it offers to install.
 */
package tech.milevel.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import valviza.Valviza

/**
 * Лента уведомлений сервера: загрузка, отметки прочитанного и системные
 * уведомления о новом.
 */
object Notices {

    private const val TAG = "MileVelVPN"
    private const val CHANNEL_ID = "news"
    /**
     * One id is shared by notify, Alerts.due and the install action, so a new post replaces the
     * previous news notification instead of stacking.
     */
    private const val NOTIFICATION_ID = 4204
    const val EXTRA_OPEN = "open_notices"
    const val EXTRA_NOTICE = "open_notice"
    /** Кнопка в уведомлении: поставить готовое обновление. */
    const val EXTRA_INSTALL = "install_update"
    /** Интервал опроса уведомлений, 5 минут. */
    const val POLL_MS = 5 * 60 * 1000L
    /** Страница ленты: столько уведомлений тянется сразу, дальше — по кнопке. */
    private const val PAGE = 20
    /** Верхняя граница числа записей при обновлении ленты. */
    private const val REFRESH_MAX = 100

    /**
     * Одна проверка: если вход выполнен, обновить ленту и показать новое.
     */
    fun check(context: Context) {
        val store = Store(context)
        if (!store.signedIn()) return
        refresh(context, store)
        notifyNew(context, store)
    }

    /**
     * Перезагружает ленту с начала: столько записей, сколько уже было
     * сохранено, но не меньше страницы и не больше [REFRESH_MAX].
     * Ответ unsupported сбрасывает ленту.
     */
    fun refresh(context: Context, store: Store) {
        // Reload size follows what is already stored. For example, 7 stored entries become 20, 150
        // become 100, and an unparsable feed counts as 0 and becomes 20.
        val to = runCatching { JSONArray(store.notices()).length() }.getOrDefault(0)
            .coerceIn(PAGE, REFRESH_MAX)
        val resp = fetch(context, store, "", to) ?: return
        if (resp.optBoolean("unsupported")) {
            store.saveNotices("[]", "")
            store.saveNoticesAll(null)
            return
        }
        // A response without a notices array leaves the stored feed, cursor and id sets untouched.
        resp.optJSONArray("notices") ?: return
        store.saveNotices(resp.optJSONArray("notices").toString(), resp.optString("next"))
        // Отметки прочитанного и показанного сверяются с известными id,
        // чтобы множества не копили записи, которых больше нет.
        store.saveNoticesAll(resp.optJSONArray("all")?.let { all ->
            (0 until all.length()).map { all.getString(it) }.toSet()
        })
        // Computed after saving, so the pruning keeps ids from both the new feed and the new full
        // list.
        val known = allIds(store)
        store.saveNoticesRead(store.noticesRead().intersect(known))
        store.saveNoticesNotified(store.noticesNotified().intersect(known))
    }

    /** Сервер отдал курсор — значит, в ленте есть записи и старше. */
    fun hasMore(store: Store) = store.noticesNext().isNotEmpty()

    /**
     * Дозагрузка «Показать ещё»: следующая страница дописывается к уже
     * сохранённой ленте без повторов. true — прибавилась хоть одна новая
     * запись.
     */
    fun more(context: Context, store: Store): Boolean {
        // An empty cursor means the feed has no older entries, so no request is made.
        val cursor = store.noticesNext().takeIf { it.isNotEmpty() } ?: return false
        val resp = fetch(context, store, cursor, PAGE) ?: return false
        val page = resp.optJSONArray("notices") ?: return false
        val have = runCatching { JSONArray(store.notices()) }.getOrElse { JSONArray() }
        // Ids already in the stored feed. They drop overlap when entries shift between pages.
        val seen = (0 until have.length()).map { have.getJSONObject(it).optString("id") }.toSet()
        var added = 0
        for (i in 0 until page.length()) {
            val o = page.getJSONObject(i)
            if (o.optString("id") !in seen) {
                have.put(o)
                added++
            }
        }
        // The new cursor is saved even when nothing was added. A missing "next" becomes an empty
        // string, which turns hasMore off.
        store.saveNotices(have.toString(), resp.optString("next"))
        return added > 0
    }

    /**
     * Один запрос ленты к серверу. null — нет аккаунта, запрос не удался,
     * ответ не разобран или доступ отозван.
     */
    private fun fetch(context: Context, store: Store, after: String, limit: Int): JSONObject? {
        val accountToken = store.accountToken() ?: return null
        val answer = runCatching {
            // Passes the cursor and page size through unchanged. The images directory is given as
            // an absolute path.
            Valviza.fetchNotices(CABINET, accountToken, imagesDir(context).absolutePath, after, limit.toLong())
        }.getOrElse {
            Journal.w(TAG, "уведомления: ${it.message}")
            return null
        }
        val resp = runCatching { JSONObject(answer) }.getOrNull() ?: return null
        // A revoked response is treated like a failed request, so callers keep whatever feed is
        // stored.
        if (resp.optBoolean("revoked")) return null
        return resp
    }

    /**
     * Уведомления в сохранённом порядке ленты с отметкой непрочитанного.
     */
    fun list(store: Store): List<Notice> {
        val notices = runCatching { JSONArray(store.notices()) }.getOrNull() ?: return emptyList()
        val read = store.noticesRead()
        return (0 until notices.length()).map { i ->
            val o = notices.getJSONObject(i)
            // Missing fields become empty strings, and a missing date becomes 0.
            Notice(
                id = o.optString("id"),
                kind = o.optString("kind"),
                title = o.optString("title"),
                text = o.optString("text"),
                html = o.optString("html"),
                version = o.optString("version"),
                dateMs = o.optLong("date_ms"),
                unread = o.optString("id") !in read,
            )
        }
    }

    /**
     * Все известные сейчас уведомления: полный список id с сервера и
     * загруженные записи ленты.
     */
    private fun allIds(store: Store): Set<String> {
        val notices = runCatching { JSONArray(store.notices()) }.getOrElse { JSONArray() }
        val feed = (0 until notices.length()).map { notices.getJSONObject(it).optString("id") }
        // Union of both sources. For example, all={a,b} and feed=[b,c] give {a,b,c}.
        return (store.noticesAll() ?: emptySet()) + feed
    }

    /** Сколько известных уведомлений ещё не прочитано. */
    fun unreadCount(store: Store): Int {
        val read = store.noticesRead()
        // Counts ids that are not yet loaded into the feed too, so the number can exceed the
        // visible unread entries.
        return allIds(store).count { it !in read }
    }

    /** Каталог картинок уведомлений, передаётся в Valviza.fetchNotices. */
    fun imagesDir(context: Context) = File(context.filesDir, "notice-img")

    /** Отметить одно уведомление прочитанным. */
    fun markRead(store: Store, id: String) =
        store.saveNoticesRead(store.noticesRead() + id)

    /**
     * Отметить прочитанными все известные уведомления, в том числе ещё не
     * загруженные в ленту. Возвращает id тех, что до этого были
     * непрочитанными.
     */
    fun markAllRead(store: Store): List<String> {
        // Snapshot taken before saving, so the result can tell which ids changed. For example,
        // was={a} and ids={a,b,c} return [b,c].
        val was = store.noticesRead()
        val ids = allIds(store)
        store.saveNoticesRead(was + ids)
        return ids.filter { it !in was }
    }

    /**
     * Заметка о выпуске указанной версии из ленты или null, если её нет.
     */
    fun release(store: Store, version: String) =
        list(store).firstOrNull { it.kind == "release" && it.version == version }

    /**
     * Показать свежие уведомления, а если их нет — напомнить о
     * непрочитанных; затем напоминание об обновлении. Под общим замком с
     * [UpdateJob].
     */
    fun notifyNew(context: Context, store: Store) = synchronized(UpdateJob.announce) {
        // The reminder runs only when nothing fresh was processed. News is handled before
        // UpdateJob.remind, so a version stored by markUpdateNotified here is already saved when
        // it runs.
        if (!notifyFresh(context, store)) remindNews(context, store)
        UpdateJob.remind(context, store)
    }

    /**
     * Свежие уведомления: непрочитанные и ещё не показанные. Заметка о
     * выпуске версии, о которой уже уведомляли как об обновлении, только
     * помечается показанной. false — показывать нечего.
     */
    private fun notifyFresh(context: Context, store: Store): Boolean {
        val shown = store.noticesNotified()
        val fresh = list(store).filter { it.unread && it.id !in shown }
        if (fresh.isEmpty()) return false
        val updatesShown = store.updateNotified()
        val (underUpdate, news) = fresh.partition {
            // The non-empty check keeps an empty updateNotified from matching releases with an
            // empty version. For example, updateNotified "2.1" moves a fresh release note for 2.1
            // here.
            updatesShown.isNotEmpty() && it.kind == "release" && it.version == updatesShown
        }
        if (underUpdate.isNotEmpty()) {
            // These entries are marked shown without a notification of their own.
            store.saveNoticesNotified(shown + underUpdate.map { it.id })
        }
        if (news.isEmpty()) return false
        // If posting fails, the news ids stay unmarked and are tried again on the next check.
        // Returning true still skips the reminder.
        val posted = post(context, news) ?: return true
        // Built again from the earlier snapshot plus both groups. Saving shown + news alone would
        // drop the ids written above.
        store.saveNoticesNotified(shown + underUpdate.map { it.id } + news.map { it.id })
        Alerts.shown(store, Alerts.NEWS)
        // A non-empty result is the version offered for install.
        if (posted.isNotEmpty()) store.markUpdateNotified(posted)
        return true
    }

    /**
     * Повторное напоминание о непрочитанных, уже показанных уведомлениях,
     * когда [Alerts] считает его своевременным.
     */
    private fun remindNews(context: Context, store: Store) {
        val shown = store.noticesNotified()
        val left = list(store).filter { it.unread && it.id in shown }
        if (left.isEmpty()) return
        // Alerts.due decides the timing for this shared notification id.
        if (!Alerts.due(context, store, Alerts.NEWS, NOTIFICATION_ID)) return
        // The reminder is recorded only when the notification was actually posted.
        post(context, left)?.let { Alerts.shown(store, Alerts.NEWS) }
    }

    /**
     * Одно уведомление на все переданные записи: для одной тап открывает
     * её, для нескольких — ленту. Возвращает версию для установки (пустую
     * строку, если её нет) или null, если уведомление не показано.
     */
    private fun post(context: Context, news: List<Notice>): String? {
        val current = Support.version(context)
        // Самая свежая версия, до которой можно обновиться по показанным записям.
        val targets = news.filter { it.updates(current) }.map { it.version }
        // Keeps whichever version Valviza.newerVersion reports as newer than the best so far.
        val install = targets.reduceOrNull { best, v ->
            if (Valviza.newerVersion(v, best)) v else best
        }
        // One entry shows its own title and text. Several show a count and their titles joined,
        // both cut to 140 characters.
        val (title, text) = if (news.size == 1) {
            news[0].title to preview(news[0].text, 140)
        } else {
            "Новых уведомлений: ${news.size}" to
                preview(news.joinToString(" · ") { it.title }, 140)
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        // Channels exist only from API 26. Creating an existing channel again does not duplicate
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Новости", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "Новости и заметки о выпусках MileVel VPN"
                },
            )
        }
        val open = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // A single entry opens by its id, several open the whole feed.
        if (news.size == 1) open.putExtra(EXTRA_NOTICE, news[0].id) else open.putExtra(EXTRA_OPEN, true)
        // Request code 1 with FLAG_UPDATE_CURRENT replaces the extras of the earlier tap intent.
        // The install action uses code 2, so the two do not overwrite each other.
        val tap = PendingIntent.getActivity(
            context, 1, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, CHANNEL_ID)
            else Notification.Builder(context))
            .setSmallIcon(R.drawable.ic_bell)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setContentIntent(tap)
            .setDeleteIntent(Alerts.dismissed(context, Alerts.NEWS))
            .setAutoCancel(true)
            .apply { if (install != null) addAction(installAction(context, 2, NOTIFICATION_ID)) }
            .build()
        // If notifications are disabled for the app, the post counts as not shown and the method
        // returns null.
        val posted = runCatching {
            manager.notify(NOTIFICATION_ID, notification)
            manager.areNotificationsEnabled()
        }.onFailure { Journal.w(TAG, "уведомление о новостях не показано", it) }
            .getOrDefault(false)
        // An empty string means posted with no update to offer.
        return if (posted) install.orEmpty() else null
    }

    /**
     * Кнопка «Обновить» в уведомлении: открывает приложение с
     * [EXTRA_INSTALL], равным id уведомления.
     */
    fun installAction(context: Context, requestCode: Int, notification: Int): Notification.Action {
        // The extra carries the notification id passed in by the caller.
        val intent = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_INSTALL, notification)
        // The caller's request code keeps this pending intent separate from the others in the same
        // notification.
        val pending = PendingIntent.getActivity(
            context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Action.Builder(
            Icon.createWithResource(context, R.drawable.ic_refresh), "Обновить", pending,
        ).build()
    }

    /**
     * Однострочная выжимка текста: схлопнуть пробелы и абзацы, оборвать по
     * пределу с многоточием.
     */
    private fun preview(text: String, limit: Int): String {
        // Any run of whitespace, including line breaks, becomes one space. For example, "a
        // b\n\nc" becomes "a b c".
        val line = text.split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")
        // The cut keeps limit − 1 characters before the ellipsis, so a 200-character line becomes
        // at most 140 characters.
        return if (line.length > limit) line.take(limit - 1).trimEnd() + "…" else line
    }
}
