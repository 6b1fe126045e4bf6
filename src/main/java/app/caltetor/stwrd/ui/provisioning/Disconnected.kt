package app.caltetor.stwrd.ui.provisioning

// The number of entries not yet synced.
data class Disconnected(val unsynced: Int)
