/*
 * Reports each id as read in dir; a failing id is skipped, not thrown.
 */
package tech.milevel.vpn

import valviza.Valviza

internal fun reportRead(ids: List<String>, dir: String) {
    for (id in ids) {
        runCatching { Valviza.noticeRead(dir, id) }
    }
}
