package tech.milevel.vpn

import android.content.Context
import android.os.Build
import valviza.Valviza

/**
 * Тихая отправка журнала после сбоя. Не спрашиваем, не показываем диалогов.
 */
object Support {
    private const val TAG = "MileVelVPN"

    /** Автоотправка не чаще раза в сутки. */
    private const val AUTO_EVERY_MS = 24 * 60 * 60 * 1000L

    /** Например «Android 14». */
    fun osName(): String = "Android " + Build.VERSION.RELEASE

    /** Версия приложения как её видит человек (versionName), а не код сборки. */
    fun version(context: Context): String = runCatching {
        // Any lookup failure, or a null versionName, gives "".
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }.getOrDefault("")

    /** Отправить журнал в фоне после сбоя. [reason] — что пошло не так. */
    fun autoReport(context: Context, reason: String) {
        val app = context.applicationContext
        // Runs on a fresh thread so the network send never blocks the caller.
        Thread {
            val store = Store(app)
            // Без учётной записи не отправляем.
            val token = store.accountToken() ?: return@Thread
            val now = System.currentTimeMillis()
            // Throttles to one send per 24 h; with the default 0 the first failure always sends. A
            // clock set backwards makes the gap negative and blocks sending until it passes.
            if (now - store.autoSentAt() < AUTO_EVERY_MS) return@Thread
            val err = runCatching {
                Valviza.sendAutoLog(
                    CABINET, token, reason, version(app),
                    osName(), Journal.dir(app).absolutePath, store.profile() ?: "",
                )
            }
            if (err.isSuccess) {
                // The timestamp is saved only on success, so a failed send may retry on the next
                // crash.
                store.markAutoSent(now)
                Journal.i(TAG, "журнал после ошибки отправлен: $reason")
            }
            err.exceptionOrNull()?.let { Journal.w(TAG, "журнал после ошибки не ушёл", it) }
        }.start()
    }

}
