/*
 * Switches the activity back to page 0, then redraws it.
 */
package tech.milevel.vpn

internal class BackTitleAction(private val activity: SplitActivity) : () -> Unit {
    override fun invoke() {
        activity.showPage(0)
        activity.render()
    }
}
