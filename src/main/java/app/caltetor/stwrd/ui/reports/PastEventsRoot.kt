/*
 * Loads past event reports through the injected API client and shows either the list screen or one
 * report's screen, keeping loading, error, list and selection as remembered state. load() resets
 * the flags, fetches in the composition's coroutine scope, turns each SyncResult variant into the
 * list or a German error text, then clears loading; retry reuses it.
 */
package app.caltetor.stwrd.ui.reports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue

import app.caltetor.proto.v1.stwrd.EventReport
import app.caltetor.stwrd.net.StwrdApiClient
import app.caltetor.stwrd.net.SyncResult
import app.caltetor.stwrd.ui.lock.operatorRefusalMessage

import kotlinx.coroutines.launch

import org.koin.compose.koinInject

/**
 * Owns the list-to-report navigation of the "vergangene Events" view. A
 * report selected in [PastEventsScreen] swaps the list for its
 * [EventReportScreen]; back from the report returns to the list.
 *
 * The list load and its outcomes (loading / error with retry) live here.
 */
@Composable
fun PastEventsRoot(onExit: () -> Unit) {
    val client = koinInject<StwrdApiClient>()
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var reports by remember { mutableStateOf(emptyList<EventReport>()) }
    var selected by remember { mutableStateOf<EventReport?>(null) }

    // Clearing error first keeps an old failure from showing while a retry runs; reports keep
    // their previous list on failure.
    fun load() {
        loading = true
        error = null
        scope.launch {
            when (val r = client.eventReports()) {
                is SyncResult.Ok -> reports = r.value.events
                is SyncResult.ServerError -> error = operatorRefusalMessage(r.code) ?: r.message
                SyncResult.NetworkUnavailable ->
                    error = "Keine Verbindung. Bitte erneut versuchen."
                SyncResult.Timeout ->
                    error = "Der Server antwortet gerade nicht. Bitte erneut versuchen."
                is SyncResult.SchemaIncompatible ->
                    error = "App-Version inkompatibel. Bitte aktualisieren."
            }
            // Reached after every branch, so loading ends on success and failure alike.
            loading = false
        }
    }

    // The Unit key runs the first load once on entering composition, not on each recomposition.
    LaunchedEffect(Unit) { load() }

    // Copying the delegated var into a local allows the smart cast to non-null below.
    val report = selected
    if (report != null) {
        EventReportScreen(report = report, onBack = { selected = null })
    } else {
        PastEventsScreen(
            reports = reports,
            loading = loading,
            error = error,
            onOpen = { selected = it },
            onRetry = ::load,
            onExit = onExit,
        )
    }
}
