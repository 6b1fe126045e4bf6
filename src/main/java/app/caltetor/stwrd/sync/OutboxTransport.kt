package app.caltetor.stwrd.sync

import app.caltetor.proto.v1.stwrd.AddMyHouseLine
import app.caltetor.proto.v1.stwrd.Command
import app.caltetor.proto.v1.stwrd.CommandResult
import app.caltetor.proto.v1.stwrd.FinalizePurchaseRequest
import app.caltetor.proto.v1.stwrd.FinalizePurchaseResponse
import app.caltetor.proto.v1.stwrd.HouseBarCommand
import app.caltetor.proto.v1.stwrd.ReceiptUpload

/**
 * The typed calls the outbox makes against the gateway.
 */
interface OutboxTransport {
    /** Push a batch of command envelopes. */
    suspend fun sendCommands(commands: List<Command>): List<CommandResult>?

    /** Push a batch of house-bar commands. */
    suspend fun sendHouseCommands(commands: List<HouseBarCommand>): List<CommandResult>?

    /** Send a `FinalizePurchase` request. */
    suspend fun sendPurchase(request: FinalizePurchaseRequest): SendOutcome<FinalizePurchaseResponse>?

    /** Send a receipt upload. */
    suspend fun sendReceipt(upload: ReceiptUpload): SendOutcome<Unit>?

    /** Send an `AddMyHouseLine` request. The default implementation returns null. */
    suspend fun sendMyHouseLine(line: AddMyHouseLine): SendOutcome<Unit>? = null
}
