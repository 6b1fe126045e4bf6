package app.caltetor.stwrd.sync

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory store of active kiosk alerts.
 *
 * Dismissed alerts are removed from local state.
 */
class KioskAlertStore(private val maxVisible: Int = 3) {
    private val _alerts = MutableStateFlow<List<KioskAlert>>(emptyList())
    val alerts: StateFlow<List<KioskAlert>> = _alerts.asStateFlow()

    /** Add or refresh an alert. Keeps the most recent [maxVisible] alerts on screen. */
    fun show(alert: KioskAlert) {
        val without = _alerts.value.filterNot { it.id == alert.id }
        // Removing the old copy first moves a refreshed id to the newest slot. With maxVisible 3,
        // [a,b,c] then show(d) leaves [b,c,d].
        _alerts.value = (without + alert).takeLast(maxVisible)
    }

    fun dismiss(id: String) {
        _alerts.value = _alerts.value.filterNot { it.id == id }
    }

    fun clear() { _alerts.value = emptyList() }
}
