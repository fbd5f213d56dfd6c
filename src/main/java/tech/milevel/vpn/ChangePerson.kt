package tech.milevel.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Общий скелет «изменить человека»: дёргает действие с кодом в фоне, при успехе обновляет список,
// при ошибке показывает её.
internal suspend fun changePerson(activity: MainActivity, op: (String) -> Unit, code: String, then: () -> Unit) {
    withContext(Dispatchers.IO) { runCatching { op(code) } }
        .onSuccess { then(); activity.refreshPeople() }
        .onFailure { activity.peopleSay(errText(it), true) }
}
