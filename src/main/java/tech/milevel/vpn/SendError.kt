package tech.milevel.vpn

import valviza.Valviza

/**
 * Calls the core's sendSupport binding and returns the failure, if any.
 */
internal fun sendError(token: String, body: String, pages: SupportPages, paths: String, logDir: String): Throwable? = runCatching {
    // A null profile is sent as an empty string; success returns null.
    Valviza.sendSupport(
        CABINET,
        token,
        body,
        Support.version(pages.activity),
        Support.osName(),
        paths,
        logDir,
        pages.store.profile().orEmpty(),
    )
}.exceptionOrNull()
