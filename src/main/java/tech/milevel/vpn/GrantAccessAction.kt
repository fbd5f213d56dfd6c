/*
 * Grants access to one email through changePerson, which hands the lambda its token.
 */
package tech.milevel.vpn

import valviza.Valviza

internal class GrantAccessAction(
    private val activity: MainActivity,
    private val email: String,
) : () -> Unit {
    override fun invoke() =
        activity.changePerson { token -> Valviza.setAccess(CABINET, token, email, true) }
}
