package tech.milevel.vpn

import valviza.Valviza

/** Delete the member, then return to the list. */
private fun confirmRemovePerson(activity: MainActivity, email: String): () -> Unit =
    { activity.changePerson({ activity.showPeopleList() }) { Valviza.removePerson(CABINET, it, email) } }
