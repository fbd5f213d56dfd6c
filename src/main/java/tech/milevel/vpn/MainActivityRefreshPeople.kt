package tech.milevel.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import valviza.Valviza

/**
 * Load the member list and re-render the opened person, or the list if none
 * is opened or the person is gone. The cache holds the "people" array of the
 * response. Failure is shown in the people view.
 */
private suspend fun refreshPeople(activity: MainActivity, token: String) {
    // The network call runs on the IO dispatcher; results are applied back on the caller's
    // context.
    val result = withContext(Dispatchers.IO) {
        runCatching { Valviza.people(CABINET, token) }
    }
    result.onSuccess { json ->
        activity.peopleCache = JSONObject(json).optJSONArray("people")
        val opened = activity.openedPerson
        if (opened != null) {
            // Looks the person up again by email, since the cached object predates the refresh.
            val fresh = activity.findPerson(opened.optString("email"))
            // A person no longer in the list falls back to the list view.
            if (fresh != null) activity.renderPerson(fresh) else activity.showPeopleList()
        } else {
            activity.showPeopleList()
        }
    }.onFailure { activity.peopleSay(errText(it), true) }
}
