/*
 * Signs pendingEmail in with code, device name and device id, capturing errors as failure.
 */
package tech.milevel.vpn

import valviza.Valviza

internal fun MainActivity.signInResult(code: String): Result<String> {
    return runCatching {
        Valviza.signIn(CABINET, pendingEmail, code, deviceName(), store.deviceId())
    }
}
