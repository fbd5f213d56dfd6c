/*
 * Downloads an update into the cache and checks it with Valviza.verifyUpdate before returning the
 * file.
 */
package tech.milevel.vpn

import java.io.File
import java.net.URL

import kotlin.jvm.internal.Ref

import valviza.Valviza

/**
 * Скачивает обновление в кэш и проверяет его до установки. Не прошло проверку - файл удаляется,
 * [badSignature] поднимается, результат null. Сбой скачивания [badSignature] не поднимает, тоже null.
 */
internal fun MainActivity.downloadUpdate(url: String, sha256: String?, badSignature: Ref.BooleanRef): File? {
    // The name is fixed, so each download overwrites the file left by the previous one.
    val file = File(cacheDir, "update.apk")
    val result = runCatching {
        URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        // A non-empty result means the file was rejected, and a null sha256 is passed as empty.
        val problem = Valviza.verifyUpdate(file.path, sha256.orEmpty()); if (problem.isNotEmpty()) {
            Journal.w("MileVelVPN", "обновление не прошло проверку: $problem")
            file.delete()
            badSignature.element = true
            null
        } else file
    }
    // Only thrown exceptions reach this point, because a rejection has already logged its own
    // warning.
    result.onFailure { Journal.w("MileVelVPN", "обновление не скачалось", it) }
    return result.getOrNull()
}
