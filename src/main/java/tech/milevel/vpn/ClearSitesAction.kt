/*
 * Empties the site list, persists it, then redraws the activity.
 */
package tech.milevel.vpn

internal class ClearSitesAction(private val activity: SplitActivity) : () -> Unit {
    override fun invoke() {
        activity.sites.clear()
        activity.save()
        activity.render()
    }
}
