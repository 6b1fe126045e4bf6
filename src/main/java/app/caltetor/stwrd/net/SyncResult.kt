package app.caltetor.stwrd.net

/** Outcome of one server call. */
sealed class SyncResult<out T> {
    data class Ok<out T>(val value: T) : SyncResult<T>()

    /** The server answered with an error; status 0 marks a call refused locally. */
    data class ServerError(
        val httpStatus: Int,
        val code: String,
        val message: String,
        val retryAfterSeconds: Int = 0,
    ) : SyncResult<Nothing>()

    data object NetworkUnavailable : SyncResult<Nothing>()

    data object Timeout : SyncResult<Nothing>()

    /** The server's schema and this client's cannot talk (`schema_too_old` / `schema_too_new`). */
    data class SchemaIncompatible(val minClientBuild: Int, val minServerSchema: Int) : SyncResult<Nothing>()
}
