package tech.milevel.vpn

import valviza.Valviza

/** Revoke the member's access. */
private fun revokeAccessAction(email: String): (String) -> Unit =
    { token -> Valviza.setAccess(CABINET, token, email, false) }
