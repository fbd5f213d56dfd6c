/*
 * Wraps the activity's signOut as a no-argument callback.
 */
package tech.milevel.vpn

internal class SignOutAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.signOut()
    }
}
