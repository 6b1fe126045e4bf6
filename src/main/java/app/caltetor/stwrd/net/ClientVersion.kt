package app.caltetor.stwrd.net

/** This build's app version and wire protocol, sent with every request and the socket. */
data class ClientVersion(val appVersion: String, val protocol: Int) {
    companion object {
        /** HTTP 426 Upgrade Required: the server no longer serves this client. */
        const val OUTDATED_STATUS = 426

        fun isOutdated(result: SyncResult<*>): Boolean =
            result is SyncResult.ServerError && result.httpStatus == OUTDATED_STATUS
    }
}
