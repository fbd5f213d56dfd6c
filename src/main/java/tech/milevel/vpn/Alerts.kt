/*
 * Tracks for each notification slot when its notification left the screen, keeping that time in
 * Store, where 0 means no countdown is running. due() checks the active notifications and starts
 * or clears the countdown, shown() clears it after posting, and onDismissed() stamps the swipe
 * time taken from the intent built by dismissed().
 */
package tech.milevel.vpn

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

// Память уведомлений по слотам: когда уведомление пропало с экрана. Её хранит Store.
internal object Alerts {

    // Через полчаса после того, как уведомление пропало, его можно показать снова.
    const val REMIND_MS = 30 * 60 * 1000L

    /**
     * Slot keys, used both as Store keys and, through hashCode, as distinct PendingIntent request
     * codes per slot.
     */
    const val NEWS = "news"
    const val UPDATE = "update"

    private const val EXTRA_SLOT = "slot"

    // Пора ли снова показать уведомление слота. Пока уведомление с этим id висит,
    // отсчёт сброшен; как только пропало — запоминаем момент и ждём REMIND_MS.
    // Если сводку прочитать не удалось, не показываем.
    fun due(
        context: Context,
        store: Store,
        slot: String,
        id: Int,
    ): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        val result = runCatching {
            manager.activeNotifications.any { it.id == id }
        }
        result.exceptionOrNull()?.let { cause ->
            Journal.w("MileVelVPN", "не узнал, висит ли уведомление", cause)
        }
        val visible = result.getOrNull() ?: return false
        val now = System.currentTimeMillis()
        val gone = store.alertGone(slot)
        if (visible) {
            if (gone != 0L) store.saveAlertGone(slot, 0L)
            return false
        }
        // The first poll after the notification disappears only records the time, so showing again
        // always needs a later call.
        if (gone == 0L) {
            store.saveAlertGone(slot, now)
            return false
        }
        // With gone = t, this is true from t + 1 800 000 ms onward.
        return now - gone >= REMIND_MS
    }

    // Уведомление показано — отсчёт слота сброшен.
    fun shown(store: Store, slot: String) {
        store.saveAlertGone(slot, 0L)
    }

    // Ссылка, которую система вызывает, когда уведомление слота смахнули.
    fun dismissed(context: Context, slot: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            slot.hashCode(),
            Intent(context, AlertDismissed::class.java).putExtra(EXTRA_SLOT, slot),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    internal fun onDismissed(context: Context, intent: Intent) {
        val slot = intent.getStringExtra(EXTRA_SLOT) ?: return

        // Overwrites any running countdown, so the wait starts at the swipe rather than at the
        // next due() poll.
        Store(context).saveAlertGone(slot, System.currentTimeMillis())
    }
}
