/*
 * Imports a key on the IO dispatcher. Success saves the profile, redraws and opens the home tab.
 */
package tech.milevel.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import valviza.Valviza

/** Принимает импортированный ключ: показ сбоя - словами ([errText]), провал не роняет процесс. */
internal suspend fun MainActivity.importKey(s: String) {
    val res = withContext(Dispatchers.IO) { importKeyResult(s) }
    res.onSuccess { json ->
        store.saveProfile(json)
        render()
        showTab("home")
        toast("Доступ принят")
    }
    // A failure only shows a toast and leaves the stored profile unchanged.
    res.exceptionOrNull()?.let { toast(it.errText("Непонятная ошибка")) }
}

/** Reads the key file through the core; a file that is no key comes back as a failure. */
internal fun importKeyResult(path: String): Result<String> = runCatching { Valviza.importKey(path) }
