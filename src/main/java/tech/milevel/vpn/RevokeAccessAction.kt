/*
 * Token callback that switches off access for one fixed email.
 */
package tech.milevel.vpn

import valviza.Valviza

internal class RevokeAccessAction(private val email: String) : (String) -> Unit {
    override fun invoke(token: String) {
        Valviza.setAccess(CABINET, token, email, false)
    }
}
