package app.caltetor.stwrd.ui.events

/** Lifecycle phase of an event. */
private enum class EventPhase { UPCOMING, RUNNING, ENDED }
