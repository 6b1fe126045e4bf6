package app.caltetor.stwrd.ui.provisioning

import app.caltetor.proto.v1.stwrd.DeviceInfo
import app.caltetor.proto.v1.stwrd.ProvisionRequest
import app.caltetor.stwrd.KioskProtocol
import app.caltetor.stwrd.data.DeviceKeyStore
import app.caltetor.stwrd.data.SecureStorage
import app.caltetor.stwrd.net.StwrdApiClient
import app.caltetor.stwrd.net.SyncResult
import app.caltetor.stwrd.platform.deviceKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the provisioning screen: the setup token entered by the operator is sent to the
 * provision endpoint, and on success the returned device token, device/organization ids and
 * device key are persisted.
 */
class ProvisioningViewModel(
    private val provisionClient: StwrdApiClient,
    private val storage: SecureStorage,
    private val keys: DeviceKeyStore,
    /**
     * Runs (on [scope]'s Dispatchers.Default) after a successful provision has been validated and
     * before anything is persisted. Default no-op.
     */
    private val beforeSave: suspend () -> Unit = {},
    /**
     * Runs after the device key and credentials have been saved, right before the state flips to
     * `Success`. Default no-op.
     */
    private val afterSave: () -> Unit = {},
    private val strings: SetupErrorStrings = SetupErrorStrings.german,
) {
    sealed class UiState {
        data object Idle : UiState()
        data object Loading : UiState()
        data object Success : UiState()
        data class Error(val message: String) : UiState()
    }

    // With a SupervisorJob, one failed launch does not cancel the scope, and later submits still
    // run.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _state = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Flips true after a successful [submit]; seeded in the constructor from storage and the key
     * store, so an already provisioned device starts out as provisioned.
     */
    private val _provisioned = MutableStateFlow(storage.isProvisioned && keys.hasKey)
    val provisioned: StateFlow<Boolean> = _provisioned.asStateFlow()

    /**
     * Submit [setupToken] (trimmed) to /provision. A blank token is reported as `UiState.Error`
     * without a request ever being made.
     */
    fun submit(setupToken: String) {
        // Ignores repeat taps while a request is in flight, so only one provision call runs at a
        // time.
        if (_state.value == UiState.Loading) return
        val token = setupToken.trim()
        if (token.isEmpty()) {
            fail(SetupProblem.EmptyCode)
            return
        }
        // Set synchronously before launching, so a second submit that arrives before the coroutine
        // starts is already rejected.
        _state.value = UiState.Loading
        scope.launch { doProvision(token) }
    }

    private suspend fun doProvision(setupToken: String) {
        val request = ProvisionRequest(
            setup_token = setupToken,
            device_name = "",
            device_kind = deviceKind,
            app_version = KioskProtocol.client.appVersion,
        )
        when (val result = provisionClient.provision(request)) {
            is SyncResult.Ok -> handleSuccess(
                deviceToken = result.value.device_token,
                device = result.value.device,
                deviceKey = result.value.device_key.toByteArray(),
            )
            SyncResult.NetworkUnavailable -> fail(SetupProblem.Offline)
            SyncResult.Timeout -> fail(SetupProblem.Timeout)
            is SyncResult.SchemaIncompatible -> fail(SetupProblem.Incompatible)
            is SyncResult.ServerError -> fail(provisionProblem(result))
        }
    }

    private suspend fun handleSuccess(deviceToken: String, device: DeviceInfo?, deviceKey: ByteArray) {
        val deviceId = device?.id.orEmpty()
        val orgId = device?.organization_id.orEmpty()
        // Everything is validated before anything is persisted. A null device yields empty ids,
        // and a key that is not exactly 32 bytes is rejected the same way.
        if (deviceId.isEmpty() || orgId.isEmpty() || deviceKey.size != DEVICE_KEY_BYTES) {
            fail(SetupProblem.Incomplete)
            return
        }
        beforeSave()
        try {
            // The key is stored before the token and ids, so if the key store throws, no
            // credentials are saved and the device stays unprovisioned.
            keys.store(deviceKey)
        } catch (e: Exception) {
            fail(SetupProblem.NoSecureKey)
            return
        }
        storage.savePostProvision(deviceToken, deviceId, orgId)
        afterSave()
        // Flipped before `Success`, so an observer reacting to `Success` already sees the device
        // as provisioned.
        _provisioned.value = true
        _state.value = UiState.Success
    }

    private fun fail(problem: SetupProblem) {
        _state.value = UiState.Error(strings.text(problem))
    }

    fun dismissError() {
        // Only an error is cleared, so dismissing never overwrites `Loading` or `Success`.
        if (_state.value is UiState.Error) _state.value = UiState.Idle
    }

    companion object {
        /** Expected length of the device key, in bytes. */
        private const val DEVICE_KEY_BYTES = 32
    }
}
