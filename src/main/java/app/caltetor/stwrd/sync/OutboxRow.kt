package app.caltetor.stwrd.sync

import app.caltetor.proto.v1.stwrd.AddMyHouseLine
import app.caltetor.proto.v1.stwrd.Command
import app.caltetor.proto.v1.stwrd.FinalizePurchaseRequest
import app.caltetor.proto.v1.stwrd.HouseBarCommand
import app.caltetor.proto.v1.stwrd.ReceiptUpload

/**
 * One outbox row. The [Kind] tells which proto message [payload] holds.
 */
data class OutboxRow(
    val clientRef: String,
    val kind: Kind,
    /** Raw, untyped payload bytes. The [Kind] picks the proto side. */
    val payload: ByteArray,
    val receiptPath: String?,
    /** `client_ref`s of the rows this row depends on. */
    val dependsOn: List<String>,
    val status: Status,
    val errorCode: String?,
    val errorMessage: String?,

    /** Id of the item the row's latest rejection refers to, if any. */
    val conflictItemId: String?,
    /** Name of the conflicting item, if known. */
    val conflictItemName: String?,
    /** Whether the conflicting item is active, if known. */
    val conflictItemActive: Boolean?,

    val origin: String?,

    val attempts: Long,
    val createdAtEpochMs: Long,
) {

    /**
     * Each kind matches exactly one typed accessor below; the other accessors return null for that
     * row.
     */
    enum class Kind { Command, Receipt, Purchase, House, Deckel }

    enum class Status { Pending, Failed, Blocked }

    /** Decode [payload] as a typed `Command` envelope, or null on kind or shape mismatch. */
    val command: Command?
        get() = if (kind != Kind.Command) null else runCatching { Command.ADAPTER.decode(payload) }.getOrNull()

    /**
     * Null both when kind isn't Purchase and when the bytes fail to decode; runCatching swallows
     * the decode error, so callers can't tell the two apart.
     */
    val purchase: FinalizePurchaseRequest?
        get() = if (kind != Kind.Purchase) null else runCatching { FinalizePurchaseRequest.ADAPTER.decode(payload) }.getOrNull()

    /**
     * Same rule as purchase: null unless kind is Receipt and the payload decodes.
     */
    val receipt: ReceiptUpload?
        get() = if (kind != Kind.Receipt) null else runCatching { ReceiptUpload.ADAPTER.decode(payload) }.getOrNull()

    val house: HouseBarCommand?
        get() = if (kind != Kind.House) null else runCatching { HouseBarCommand.ADAPTER.decode(payload) }.getOrNull()

    val deckelLine: AddMyHouseLine?
        get() = if (kind != Kind.Deckel) null else runCatching { AddMyHouseLine.ADAPTER.decode(payload) }.getOrNull()
}
