/*
 * Token callback that sets role key for one fixed email.
 */
package tech.milevel.vpn

import valviza.Valviza

internal class SetRoleAction(private val email: String, private val key: String) : (String) -> Unit {
    override fun invoke(token: String) {
        Valviza.setRole(CABINET, token, email, key)
    }
}
