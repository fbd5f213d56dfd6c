package tech.milevel.vpn

import valviza.Valviza

/** The provider's IP, wrapped in a Result. */
internal suspend fun providerIpResult(): Result<String> = runCatching { Valviza.providerIP() }
