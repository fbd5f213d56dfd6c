/*
 * Empties the app list, persists it, then redraws the activity.
 */
package tech.milevel.vpn

internal class ClearAppsAction(private val activity: SplitActivity) : () -> Unit {
    override fun invoke() {
        activity.apps.clear()
        activity.save()
        activity.render()
    }
}
