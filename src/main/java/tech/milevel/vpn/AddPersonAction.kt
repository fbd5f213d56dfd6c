/*
 * Holds an email and name so that adding that person needs only a token when invoked.
 */
package tech.milevel.vpn

import valviza.Valviza

// Добавляет одного человека по почте.
internal class AddPersonAction(private val email: String, private val name: String) : (String) -> Unit {
    /**
     * CABINET is the same on every call; only the token changes.
     */
    override fun invoke(token: String) = Valviza.addPerson(CABINET, token, email, name)
}
