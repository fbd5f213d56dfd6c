package tech.milevel.vpn

import valviza.Valviza

/** Grant the member access. */
private fun confirmGrantAccess(
    activity: MainActivity,
    email: String,
): () -> Unit =
    { activity.changePerson { Valviza.setAccess(CABINET, it, email, true) } }
