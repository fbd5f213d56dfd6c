package tech.milevel.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Запрашивает код в фоне и показывает исход, только если это всё ещё
 * последний запрос и вход не выполнен: пока ответ шёл, экран мог смениться.
 */
internal suspend fun MainActivity.requestCodeTask(request: Int, email: String) {
    val result = withContext(Dispatchers.IO) { requestCodeResult(email) }
    // A newer request or a finished sign-in makes this answer stale, so nothing on screen is
    // touched.
    if (request != codeRequest || store.signedIn()) return
    result.onSuccess {
        codeSent.text = "Код отправлен на $email. Он действует десять минут."
    }
    // On failure the address is still shown, but the text does not promise delivery.
    result.exceptionOrNull()?.let {
        codeSent.text = "Код запрошен на $email."
        accountSay(
            codeTrouble(it.message ?: "не получилось"),
            true,
        )
    }
}
