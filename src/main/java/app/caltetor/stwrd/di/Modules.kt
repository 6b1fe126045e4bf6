package app.caltetor.stwrd.di

import app.caltetor.proto.v1.stwrd.PinCheckRequest
import app.caltetor.stwrd.KioskProtocol
import app.caltetor.stwrd.data.AvatarRepository
import app.caltetor.stwrd.data.DeviceKeyStore
import app.caltetor.stwrd.data.DraftStore
import app.caltetor.stwrd.data.InventoryCache
import app.caltetor.stwrd.data.KioskOutboxStorage
import app.caltetor.stwrd.data.OutboxRepository
import app.caltetor.stwrd.data.ReceiptBlobs
import app.caltetor.stwrd.data.SecureStorage
import app.caltetor.stwrd.db.StewardDatabase
import app.caltetor.stwrd.net.StwrdApiClient
import app.caltetor.stwrd.net.SyncResult
import app.caltetor.stwrd.net.createHttpClient
import app.caltetor.stwrd.sync.AvatarStore
import app.caltetor.stwrd.sync.BarStore
import app.caltetor.stwrd.sync.DeviceRevocation
import app.caltetor.stwrd.sync.InventoryStore
import app.caltetor.stwrd.sync.KioskAlertStore
import app.caltetor.stwrd.sync.Outbox
import app.caltetor.stwrd.sync.PairingReset
import app.caltetor.stwrd.sync.RealtimeClient
import app.caltetor.stwrd.ui.lock.LockController
import app.caltetor.stwrd.ui.provisioning.ProvisioningViewModel

import io.ktor.client.HttpClient

import org.koin.dsl.module

/**
 * Definitions are resolved on first request, so their order here carries no meaning. Every entry
 * is a single, so all consumers share one instance. StewardClientConfig, SecureStorage,
 * DeviceKeyStore and StewardDatabase come from the platform's module.
 */
val sharedModule = module {
    single<HttpClient> { createHttpClient(get<StewardClientConfig>().baseUrl) }
    // Token and operator id are read through lambdas on each call rather than captured at
    // construction, so a later unlock or re-pairing is picked up. Looking LockController up inside
    // the lambda also avoids a construction cycle, since LockController's pinCheck needs this
    // client.
    single<StwrdApiClient> {
        StwrdApiClient(
            httpClient = get(),
            baseUrl = get<StewardClientConfig>().baseUrl,
            tokenProvider = { get<SecureStorage>().deviceToken },
            operatorProvider = { get<LockController>().activeOperatorId },
            clientVersion = KioskProtocol.client,
            // A server refusal is reported to the lock and to the revocation tracker.
            onServerError = { error, operatorId ->
                get<LockController>().onApiRefusal(error, operatorId)
                get<DeviceRevocation>().noteServerError(error)
            },
        )
    }
    single<OutboxRepository> { OutboxRepository(get()) }
    single<AvatarRepository> { AvatarRepository(get()) }
    single<DraftStore> { DraftStore(get()) }
    single<InventoryCache> { InventoryCache(get()) }
    // KioskOutboxStorage is built inline and not registered, so this Outbox is its only holder.
    single<Outbox> { Outbox(KioskOutboxStorage(get())) }
    single<ReceiptBlobs> { ReceiptBlobs(get()) }
    single<KioskAlertStore> { KioskAlertStore() }
    // LockController is looked up only when the callback fires. A direct get() here would loop,
    // because LockController itself takes this RealtimeClient.
    single<RealtimeClient> {
        RealtimeClient(
            httpClient = get(),
            baseUrl = get<StewardClientConfig>().baseUrl,
            storage = get(),
            alerts = get(),
            // Eject the locked operator when the realtime stream refuses it.
            onCommandRefused = { code, reason ->
                get<LockController>().onOperatorRefused(code, reason)
            },
        )
    }
    single<LockController> {
        LockController(
            realtime = get(),
            storage = get(),
            keys = get(),
            // The PIN is verified by the server; a failed call yields null.
            pinCheck = { pin ->
                val call = get<StwrdApiClient>().pinCheck(
                    PinCheckRequest(pin = pin),
                )
                if (call is SyncResult.Ok) call.value else null
            },
        )
    }
    single<BarStore> {
        BarStore(
            realtime = get(),
            outbox = get(),
            storage = get(),
            operatorId = {
                get<LockController>().activeOperatorId
            },
        )
    }
    single<InventoryStore> {
        InventoryStore(
            realtime = get(),
            api = get(),
            cache = get(),
            outbox = get(),
            receipts = get(),
            deviceId = { get<SecureStorage>().deviceId },
            operatorId = {
                get<LockController>().activeOperatorId
            },
            onCommandRefused = { code, reason ->
                get<LockController>().onOperatorRefused(code, reason)
            },
        )
    }
    single<AvatarStore> {
        AvatarStore(
            repo = get(),
            api = get(),
            operatorId = {
                get<LockController>().activeOperatorId
            },
            operatorIsExternal = {
                get<LockController>().activeOperatorIsExternal
            },
        )
    }
    // connectFailures is read from RealtimeClient when this single is first built, so creating
    // DeviceRevocation also creates RealtimeClient.
    single<DeviceRevocation> {
        DeviceRevocation(
            connectFailures = get<RealtimeClient>().connectFailures,
            probe = { get<StwrdApiClient>().me() },
            currentDeviceId = { get<SecureStorage>().deviceId },
        )
    }
    // The stores passed in are the same singles the rest of the app holds, so a reset acts on
    // those live instances.
    single<PairingReset> {
        PairingReset(
            bar = get(),
            inventory = get(),
            lock = get(),
            avatars = get(),
        )
    }
    // The reset lambdas resolve their targets only when called, so building the view model does
    // not build PairingReset or DeviceRevocation.
    single<ProvisioningViewModel> {
        ProvisioningViewModel(
            provisionClient = get(),
            storage = get(),
            keys = get(),
            beforeSave = { get<PairingReset>().forgetPreviousPairing() },
            afterSave = { get<DeviceRevocation>().reset() },
        )
    }
}
