/*
 * Removes one person by email through changePerson, passing showPeopleList as its first callback.
 */
package tech.milevel.vpn

import valviza.Valviza

internal class RemovePersonAction(
    private val activity: MainActivity,
    private val email: String,
) : () -> Unit {
    override fun invoke() {
        activity.changePerson({ activity.showPeopleList() }) { token ->
            Valviza.removePerson(CABINET, token, email)
        }
    }
}
