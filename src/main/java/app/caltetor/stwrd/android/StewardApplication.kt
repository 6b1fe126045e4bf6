/*
 * Starts Koin once, when the process starts. A platform module supplies the context, server
 * address, secure storage, device key store and database, and sharedModule builds on these
 * bindings.
 */
package app.caltetor.stwrd.android

import android.app.Application
import android.content.Context
import app.caltetor.stwrd.data.AndroidSecureStorage
import app.caltetor.stwrd.data.DatabaseFactory
import app.caltetor.stwrd.data.DeviceKeyStore
import app.caltetor.stwrd.data.KeystoreDeviceKeyStore
import app.caltetor.stwrd.data.SecureStorage
import app.caltetor.stwrd.db.StewardDatabase
import app.caltetor.stwrd.di.StewardClientConfig
import app.caltetor.stwrd.di.sharedModule
import org.koin.core.context.startKoin
import org.koin.dsl.module

/** Starts Koin with what sharedModule takes from the platform. */
class StewardApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val androidModule = module {
            single<Context> { this@StewardApplication }
            // The system property "stwrd.server" points the app at another server (tests, local starts).
            single { StewardClientConfig(System.getProperty("stwrd.server") ?: BuildConfig.SERVER_URL) }
            single<SecureStorage> { AndroidSecureStorage(get()) }
            single<DeviceKeyStore> { KeystoreDeviceKeyStore() }
            // Koin singles are created lazily, so the database is built on first request from the
            // Context bound above and then reused.
            single<StewardDatabase> { DatabaseFactory(get()).create() }
        }
        // Both modules load together, so sharedModule's definitions can resolve the Android
        // bindings when they are first requested.
        startKoin { modules(androidModule, sharedModule) }
    }
}
