package tech.milevel.vpn

import valviza.Valviza

/** Reset all device bindings of the member. */
internal fun confirmClearDevices(activity: MainActivity, email: String): () -> Unit =
    { activity.changePerson { Valviza.clearDevices(CABINET, it, email) } }
