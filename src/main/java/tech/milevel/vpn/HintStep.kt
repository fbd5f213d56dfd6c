package tech.milevel.vpn

/** One spotlight stop of the tour.
 *  @param tab route the anchor lives on, kept as [screen].
 *  @param showCta also marked with a dot while an earlier step of the same version is shown;
 *  kept as [dot].
 *  @param message the hint's text, kept as [text]. */
class HintStep(
    tab: String,
    val hint: String,
    val title: String,
    showCta: Boolean = false,
    message: () -> String,
) {
    val screen = tab
    val dot = showCta
    val text = message
}
