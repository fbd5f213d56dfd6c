package tech.milevel.vpn

import valviza.Valviza

/** Admin rights switch: flips the current state. */
internal fun toggleAdminAction(
    email: String,
    isAdmin: Boolean,
): (String) -> Unit =
    { token -> Valviza.setAdmin(CABINET, token, email, !isAdmin) }
