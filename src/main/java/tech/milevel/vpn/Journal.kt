package tech.milevel.vpn

import android.content.Context
import android.util.Log

import java.io.File

import valviza.Valviza

/**
 * Журнал: каждая запись уходит в `logcat` и через ядро в файл.
 */
object Journal {

    private const val TAG = "MileVelVPN"

    /** Каталог журнала. */
    fun dir(context: Context): File = File(context.filesDir, "logs")

    /** Открыть журнал в файле; ошибка только пишется в `logcat`. */
    fun setup(context: Context) {
        // If the core cannot open the file, logging still goes to logcat, and the app keeps
        // running.
        runCatching { Valviza.setupLog(dir(context).absolutePath) }
            .onFailure { Log.w(TAG, "журнал в файл не открылся", it) }
    }

    fun w(tag: String, message: String, error: Throwable? = null) {
        Log.w(tag, message, error)
        // Logcat is written first, so the entry survives even if the file write fails.
        line("W", tag, message, error)
    }

    fun e(tag: String, message: String, error: Throwable? = null) {
        Log.e(tag, message, error)
        line("E", tag, message, error)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
        line("I", tag, message, null)
    }

    private fun line(level: String, tag: String, message: String, error: Throwable?) {
        // Only the error's toString is kept in the file. The stack trace is written to logcat
        // only.
        val text = if (error == null) message else "$message: $error"
        // Ошибку записи в файл глушим: в `logcat` строка уже есть.
        runCatching { Valviza.logLine(level, tag, text) }
    }
}
