package tech.milevel.vpn

import valviza.Valviza

/** Reset all device bindings of the member. */
private fun confirmClearDevices(activity: MainActivity, email: String): () -> Unit =
    { activity.changePerson { Valviza.clearDevices(CABINET, it, email) } }
