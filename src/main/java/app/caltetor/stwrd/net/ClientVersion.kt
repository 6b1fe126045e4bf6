package app.caltetor.stwrd.net

/** This build's app version and wire protocol, sent with every request and the socket. */
data class ClientVersion(val appVersion: String, val protocol: Int) {
    companion object {
        /** The server refuses a too-old client with HTTP 426 Upgrade Required, whatever the code. */
        fun isOutdated(result: SyncResult<*>): Boolean =
            result is SyncResult.ServerError && result.httpStatus == 426
    }
}
