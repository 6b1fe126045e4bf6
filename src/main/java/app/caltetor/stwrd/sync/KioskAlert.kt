package app.caltetor.stwrd.sync

/** View-model for a transient screen alert the operator can see. */
data class KioskAlert(
    val id: String,
    val kind: String,
    val severity: String,
    val title: String,
    val body: String,
) {
    /**
     * Exact, case-sensitive match; any other severity string is not critical.
     */
    val isCritical: Boolean get() = severity == "critical"
}
