package tech.milevel.vpn

import java.util.Comparator

/** Orders pairs by their second element, compared in lower case. */
internal class PairLabelComparator<T> : Comparator<Pair<T, String>> {
    /**
     * Lower-casing both labels makes "b" and "B" compare equal.
     */
    override fun compare(a: Pair<T, String>, b: Pair<T, String>) =
        compareValues(a.second.lowercase(), b.second.lowercase())
}
