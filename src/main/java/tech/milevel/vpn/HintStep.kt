package tech.milevel.vpn

/** One spotlight stop of the tour.
 *  @param screen route the anchor lives on.
 *  @param dot also marked with a dot while an earlier step of the same version is shown. */
class HintStep(
    val screen: String,
    val hint: String,
    val title: String,
    val dot: Boolean = false,
    val text: () -> String,
)
