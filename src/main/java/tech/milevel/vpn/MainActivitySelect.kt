/*
 * Selects id on the service, returning a failure instead of throwing.
 */
package tech.milevel.vpn

internal fun selectResult(service: TunnelService, id: String): Result<Unit> {
    return runCatching {
        service.select(id)
    }
}
