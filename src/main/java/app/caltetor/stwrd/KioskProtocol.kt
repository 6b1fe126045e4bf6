package app.caltetor.stwrd

import app.caltetor.stwrd.android.BuildConfig
import app.caltetor.stwrd.net.ClientVersion

/** This build and the wire protocol it speaks. */
object KioskProtocol {
    const val PROTOCOL: Int = 1

    val client: ClientVersion = ClientVersion(BuildConfig.VERSION_NAME, PROTOCOL)
}
