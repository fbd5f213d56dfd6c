/*
 * Sends stats to CABINET, logs any failure as a warning, and returns the Result.
 */
package tech.milevel.vpn

import valviza.Valviza

internal fun reportStats(token: String, dir: String, split: String) = runCatching {
    Valviza.reportStats(CABINET, token, dir, split)
}.onFailure {
    Journal.w("MileVelVPN", "статистика не ушла", it)
}
