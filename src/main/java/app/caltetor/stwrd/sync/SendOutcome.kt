package app.caltetor.stwrd.sync

/** The result of one send through an [OutboxTransport]. */
sealed interface SendOutcome<out T> {
    data class Ok<T>(val value: T) : SendOutcome<T>

    /** Transient: the row stays queued and is sent again later. */
    data class Retry(val code: String) : SendOutcome<Nothing>

    /** The server refused the row; it is marked failed. */
    data class Refused(val code: String, val message: String) : SendOutcome<Nothing>
}
