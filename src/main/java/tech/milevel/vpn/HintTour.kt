/*
 * Runs a spotlight tour across screens. start attaches one full-screen overlay to the activity's
 * content view and wires its next and close actions. go then moves forward through the entries,
 * opening screens through the open callback, and stops at the first entry with a visible anchor.
 * Both running out of entries and close end in finish, which detaches the overlay and calls
 * onDone.
 */
package tech.milevel.vpn

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Engine for the onboarding guide. Walks an ordered list of [HintStep]s, drawing the
 * overlay on whichever spots are on the current screen and only navigating when the
 * next spot's screen is not the current one.
 */
class HintTour(
    private val activity: Activity,
    private val steps: List<HintEntry>,
    private val open: (String) -> Unit,
    private val current: () -> String,
    private val onDone: () -> Unit,
) {
    private val overlay = HintOverlay(activity)
    /**
     * Index of the entry now shown, so next continues from at + 1.
     */
    private var at = 0

    fun start() {
        // One overlay for the whole tour, re-spotlit per step.
        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        root.addView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        overlay.setOnNext { go(at + 1) }
        overlay.setOnClose { finish() }
        go(0)
    }

    /** Starting from index [from], open each step's screen if needed and show the first
     *  step whose anchor is found. Steps without a visible anchor are skipped; when none
     *  is left the tour finishes. */
    private fun go(from: Int) {
        var i = from
        while (i < steps.size) {
            val e = steps[i].step
            // Navigates only when the route differs, so consecutive steps on one screen keep it
            // open.
            if (current() != e.screen) open(e.screen)
            if (find(activity, e.hint) != null) break
            i++
        }
        // Also reached when from is already past the end, as when next is pressed on the final
        // entry.
        if (i >= steps.size) { finish(); return }
        at = i
        val e = steps[i]
        // Dots mark this and later dot steps of the same version that are on screen.
        val dots = steps.withIndex()
            .filter { (j, x) -> j >= i && x.step.dot && x.version == e.version }
            .mapNotNull { find(activity, it.value.step.hint) }
        // Only the final entry gets the closing label; earlier entries get the advancing one.
        val last = i + 1 == steps.size
        overlay.show(e.kicker, e.step.title, e.step.text(),
            if (last) "Понятно" else "Дальше", find(activity, e.step.hint)!!, dots)
    }

    private fun finish() {
        (overlay.parent as? ViewGroup)?.removeView(overlay)
        onDone()
    }

    companion object {
        /** Find a visible anchor on the current screen by its "hint:" view tag. */
        fun find(activity: Activity, hint: String): View? {
            val root = activity.findViewById<View>(android.R.id.content) ?: return null
            // A hint "x" matches a view tagged "hint:x". GONE views count as absent, while
            // INVISIBLE ones are still returned.
            return root.findViewWithTag<View>("hint:$hint")?.takeIf { it.visibility != View.GONE }
        }
    }
}
