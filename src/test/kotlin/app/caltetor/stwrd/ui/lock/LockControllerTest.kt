/*
 * Checks LockController's PIN unlock against a DeviceLock roster, using in-memory SecureStorage
 * and DeviceKeyStore objects with fixed values. The roster hash comes from PinKdf.keyedHex with
 * the same HMAC key the controller is given, so only the matching PIN unlocks. The tests cover the
 * penalty wait, a reset from the server, and a server lockout.
 */
package app.caltetor.stwrd.ui.lock

import app.caltetor.proto.v1.stwrd.DeviceLock
import app.caltetor.proto.v1.stwrd.KioskPerson
import app.caltetor.stwrd.data.DeviceKeyStore
import app.caltetor.stwrd.data.SecureStorage
import app.caltetor.stwrd.sync.KioskAlertStore
import app.caltetor.stwrd.sync.RealtimeClient
import io.ktor.client.HttpClient
import java.time.Instant
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LockControllerTest {
    private val storage = object : SecureStorage {
        override val deviceToken = "tok"
        override val deviceId = "dev"
        override val organizationId = "org"
        override fun savePostProvision(deviceToken: String, deviceId: String, organizationId: String) {}
        override var selectedEventId: String? = null
        // Eight earlier failures, the last at epoch 0, seed the penalty state the controller
        // starts from.
        override var pinFailures = 8
        override var pinLastFailureAtMs = 0L
        override var pinResetHonouredAtMs = 0L
        override fun clear() {}
    }
    private val keys = object : DeviceKeyStore {
        override val hasKey = true
        // The same fixed HMAC key hashes the roster entry below and each PIN the controller tries,
        // so their results can be compared.
        override fun hmac(data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(ByteArray(32) { 7 }, "HmacSHA256")) }.doFinal(data)
        override fun store(raw: ByteArray) {}
        override fun clear() {}
    }
    private val salt = ByteArray(16) { 3 }
    private val lock = DeviceLock(
        pin_salt = salt.toByteString(), pin_kdf_iterations = PinKdf.MIN_ITERATIONS, auto_lock_seconds = 60,
        people = listOf(KioskPerson("u1", "Ann", keyed_hash = PinKdf.keyedHex("AC1234", salt, PinKdf.MIN_ITERATIONS, keys::hmac)!!)),
    )

    @Test
    fun pinIsCheckedAgainstTheRosterWithPenaltyAndServerReset() = runBlocking {
        // Eight earlier misses, long ago: no wait is owed yet.
        val controller = LockController(RealtimeClient(HttpClient(), "http://localhost:1", storage, KioskAlertStore()), storage, keys)
        controller.applyDeviceLock(lock)
        assertNull(controller.tryUnlock("000000"))
        // The ninth miss is expected to impose a 300-second wait.
        assertEquals(9 to 300, controller.failedAttempts.value to controller.penaltySeconds.value)
        // While the wait runs even the right PIN is refused, and not counted.
        assertNull(controller.tryUnlock("AC1234"))
        assertEquals(9, controller.failedAttempts.value)
        // A newer reset marker from the server clears the count; the PIN is compared uppercased.
        controller.applyDeviceLock(lock.copy(pin_reset_at = Instant.now()))
        // The reset marker is Instant.now(), which is newer than the stored pinResetHonouredAtMs
        // of 0, so it counts as a fresh reset.
        assertEquals("Ann", controller.tryUnlock("ac1234")?.name)
        assertFalse(controller.locked.value)
        // A server lockout with no newer marker blocks the device.
        controller.lockNow()
        // This copy leaves pin_reset_at unset, so no newer reset marker comes with the lockout.
        controller.applyDeviceLock(lock.copy(pin_locked = true))
        assertTrue(controller.blocked.value)
        assertNull(controller.tryUnlock("AC1234"))
    }
}
