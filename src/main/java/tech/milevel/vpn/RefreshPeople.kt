/*
 * Fetches people on the IO dispatcher, then updates the cached people, roles and add permission
 * before re-rendering.
 */
package tech.milevel.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject
import valviza.Valviza

/**
 * Поднимает состояние сотрудников. Пока есть раскрытая карточка - остаётся на ней (перерисовывает
 * по свежим данным). Список показывается, только когда карточки нет. При сбое только сообщает
 * об ошибке через [peopleSay].
 */
internal suspend fun MainActivity.refreshPeople(token: String) {
    val out = withContext(Dispatchers.IO) { refreshPeopleResult(token) }
    out.onSuccess { json ->
        val answer = JSONObject(json)
        peopleSay("", false)
        peopleCache = answer.optJSONArray("people")
        peopleRoles = answer.optJSONArray("roles")
        val perms = permsOf(answer)
        // If there is no permissions list, the add right defaults to true; otherwise
        // showPeopleTab(false) is called.
        peopleCanAdd = perms?.contains("people.add") ?: true
        if (!peopleCanAdd) showPeopleTab(false)
        val op = openedPerson
        if (op != null) {
            // The open card is looked up again by email so it is redrawn from fresh data.
            val fresh = findPerson(op.optString("email"))
            if (fresh != null) renderPerson(fresh) else showPeopleList()   // открытого больше нет
        } else showPeopleList()
    }
    // On failure the caches, the permission and the current view stay as they were.
    out.exceptionOrNull()?.let { peopleSay(it.errText(), true) }
}

/** The member list answer of the cabinet, wrapped in a Result. */
internal fun refreshPeopleResult(token: String): Result<String> = runCatching { Valviza.people(CABINET, token) }
