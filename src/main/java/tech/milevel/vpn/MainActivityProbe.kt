package tech.milevel.vpn

/** One probe, wrapped in a Result. */
internal suspend fun probeResult(service: TunnelService): Result<String> =
    runCatching { service.probe() }
