/*
 * Runs two periodic background jobs through one JobService. One compares the installed version
 * with the update answer from valviza and posts a system notification. The other runs Notices.check
 * while the tunnel is down. schedule registers both jobs by id, and onStartJob routes on that id
 * and does the work on a plain thread. The last announced version is kept in Store and is compared
 * and marked under the announce lock. remind later reuses that stored version.
 */
package tech.milevel.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import org.json.JSONObject
import valviza.Valviza

/**
 * Раз в 6 часов проверяет, вышла ли новая версия, и сообщает об этом системным
 * уведомлением. Раз в 15 минут проверяет уведомления Notices. Ждёт сеть и переживает
 * перезагрузку.
 */
class UpdateJob : JobService() {
    /**
     * Returns true because the work goes on in the new thread. jobFinished(params, false) then
     * ends this run without asking for a retry, and the periodic schedule still brings the next
     * run.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        Journal.setup(this)
        Thread {
            // Пока поднят туннель, уведомления здесь не проверяем.
            if (params.jobId == NOTICES_JOB_ID) {
                if (!TunnelService.tunnelUp()) Notices.check(this)
            } else {
                check(this)
            }
            jobFinished(params, false)
        }.start()
        return true
    }

    /**
     * Returning true asks the system to reschedule a run that it stopped. The worker thread is not
     * interrupted and may still call jobFinished afterwards.
     */
    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        private const val TAG = "MileVelVPN"
        private const val JOB_ID = 4201
        private const val NOTIFICATION_ID = 4202
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms.
         */
        private const val PERIOD_MS = 6 * 60 * 60 * 1000L
        private const val CHANNEL_ID = "updates"

        // Замок, под которым сверяют и ставят отметку «уже сообщили» о версии.
        val announce = Any()

        /**
         * Ставит фоновые задачи, если их ещё нет или у них другой интервал.
         */
        fun schedule(context: Context) {
            val jobs = context.getSystemService(JobScheduler::class.java)
            val wanted = listOf(
                JOB_ID to PERIOD_MS,
                NOTICES_JOB_ID to NOTICES_PERIOD_MS,
            )
            for ((id, period) in wanted) {
                val pending = jobs.getPendingJob(id)
                // A missing job gives a null interval, which never equals the period, so it gets
                // scheduled. A job whose interval differs is replaced, because scheduling under
                // the same id overrides the pending job.
                if (pending?.intervalMillis == period) continue
                val job = JobInfo.Builder(id, ComponentName(context, UpdateJob::class.java))
                    .setPeriodic(period)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build()
                if (jobs.schedule(job) != JobScheduler.RESULT_SUCCESS) {
                    Journal.w(TAG, "не удалось поставить фоновую проверку $id в расписание")
                }
            }
        }

        /**
         * Проверяет обновление прямо сейчас и возвращает ответ valviza в JSON, а при ошибке —
         * пустую строку.
         */
        fun checkUpdateJson(current: String): String {
            useTestSite()
            // An exception and a null result both come back as an empty string.
            return runCatching { Valviza.checkUpdate(current) }.getOrNull().orEmpty()
        }

        fun useTestSite() {
            val m = BuildConfig.UPDATE_MANIFEST
            if (m.isNotEmpty()) Valviza.useUpdateManifest(m)
            val k = ""
            if (k.isNotEmpty()) Valviza.useUpdateKey(k)
        }

        private fun check(context: Context) {
            // If the package info cannot be read or versionName is null, the check stops here
            // without asking valviza.
            val current = runCatching {
                context.packageManager.getPackageInfo(context.packageName, 0).versionName
            }.getOrNull() ?: return
            val answer = checkUpdateJson(current)
            if (answer.isBlank()) return
            // Malformed JSON gives "", and optString gives "" for a missing key. Either way
            // nothing is announced.
            val found = runCatching { JSONObject(answer).optString("version") }.getOrDefault("")
            if (found.isEmpty()) return
            val store = Store(context)
            // The comparison and the mark share one lock, so two checks running at once cannot
            // both post the same version.
            synchronized(announce) {
                if (store.updateNotified() == found) return
                // Отметку «уже сообщили» ставим, только если уведомление показано.
                if (notify(context, found)) {
                    store.markUpdateNotified(found)
                    Alerts.shown(store, Alerts.UPDATE)
                }
            }
        }

        /**
         * Напоминает о версии, о которой уже сообщали, если уведомление не открыли
         * и версия всё ещё новее установленной.
         */
        fun remind(context: Context, store: Store) {
            // This works only after check has stored a version. For example, if Store holds 1.4,
            // the user opened 1.3 and 1.3 is installed, the reminder can go ahead to the
            // newer-version test.
            val found = store.updateNotified()
            if (found.isEmpty()) return
            if (store.updateOpened() == found) return // уже открыл — дальше не назойливим
            // A failing comparison counts as not newer, so no reminder is posted.
            val newer = runCatching { Valviza.newerVersion(found, Support.version(context)) }.getOrDefault(false)
            if (!newer) return
            // Если о выпуске уже есть уведомление, не дублируем его.
            if (Notices.release(store, found) != null) return
            if (!Alerts.due(context, store, Alerts.UPDATE, NOTIFICATION_ID)) return
            // The stored version is already marked, so this only records the showing with Alerts.
            if (notify(context, found)) Alerts.shown(store, Alerts.UPDATE)
        }

        private fun notify(context: Context, version: String): Boolean {
            val manager = context.getSystemService(NotificationManager::class.java)
            // Channels exist only from Android O. Creating an existing channel again leaves it in
            // place, so calling this on every notify is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "Новые версии",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply { description = "Сообщает, когда вышла новая версия приложения" }
                manager.createNotificationChannel(channel)
            }
            // The fixed request code 5 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and its
            // extra is replaced by the latest version on each post.
            val open = PendingIntent.getActivity(
                context, 5,
                Intent(context, MainActivity::class.java)
                    .putExtra(EXTRA_UPDATE_OPENED, version),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notification = (
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Notification.Builder(context, CHANNEL_ID)
                } else {
                    @Suppress("DEPRECATION")
                    Notification.Builder(context)
                }
            )
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Вышла новая версия MileVel VPN")
                .setContentText("Версия $version. Нажмите, чтобы обновить.")
                .setContentIntent(open)
                .setDeleteIntent(Alerts.dismissed(context, Alerts.UPDATE))
                .setAutoCancel(true)
                .addAction(Notices.installAction(context, 3, NOTIFICATION_ID))
                .build()
            // The result is true only when notify did not throw and notifications are enabled.
            // With notifications turned off, check leaves the version unmarked and tries again on
            // the next run.
            return runCatching {
                manager.notify(NOTIFICATION_ID, notification)
                manager.areNotificationsEnabled()
            }
                .onFailure { Journal.w(TAG, "уведомление о версии $version не показано", it) }
                .getOrDefault(false)
        }

        /** Придёт в Extras, когда уведомление об обновлении открыло приложение. */
        const val EXTRA_UPDATE_OPENED = "update_opened"

        private const val NOTICES_JOB_ID = 4203
        /**
         * 15 × 60 × 1000 = 900,000 ms, which is the shortest periodic interval JobScheduler
         * accepts.
         */
        private const val NOTICES_PERIOD_MS = 15 * 60 * 1000L
    }
}
