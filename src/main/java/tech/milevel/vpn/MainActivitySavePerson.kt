package tech.milevel.vpn

import android.widget.Button
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Сохраняет имя и почту человека в фоне. При успехе обновляет список,
 * при ошибке возвращает кнопку в исходное состояние и показывает причину.
 */
internal suspend fun MainActivity.savePersonTask(
    token: String,
    email: String,
    name: String,
    newEmail: String,
    button: Button,
    state: TextView,
) {
    withContext(Dispatchers.IO) {
        savePersonResult(token, email, name, newEmail)
    }.onSuccess {
        // Keeps the opened card in step with the new address before the list reloads.
        openedPerson?.put("email", newEmail)
        // The note differs only when the address changed, because sign-in codes follow the new
        // address.
        savedNote = if (newEmail == email) {
            "Сохранено."
        } else {
            "Сохранено. Код для входа теперь придёт на $newEmail."
        }
        refreshPeople()
    }.onFailure { t ->
        button.isEnabled = true
        button.alpha = 1f
        button.text = "Сохранить"
        saveSay(state, t.errText(), R.color.bad)
    }
}
