package app.caltetor.stwrd.ui.events

/** Lifecycle phase of an event. */
enum class EventPhase { UPCOMING, RUNNING, ENDED }
