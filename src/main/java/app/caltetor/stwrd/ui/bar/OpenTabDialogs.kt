/*
 * Two dialogs that open a tab: one takes a typed guest name, the other a member picked from a
 * list. Both sit in CashDialogShell and pass the choice to onConfirm.
 */
package app.caltetor.stwrd.ui.bar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.caltetor.proto.v1.stwrd.EventMember
import app.caltetor.stwrd.ui.components.PickerRow

/** Opens a tab for a guest under the name typed in. */
@Composable
fun GuestTabDialog(onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    // The name lives only while the dialog is composed, so reopening it starts empty.
    var name by remember { mutableStateOf("") }
    CashDialogShell("Gast-Deckel", onDismiss) {
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
        // Input of only whitespace counts as blank, and onConfirm receives the trimmed name.
        DialogButtons("Öffnen", name.isNotBlank(), onDismiss) { onConfirm(name.trim()) }
    }
}

/** Opens a tab for one of the event's members, picked from the list. */
@Composable
fun MemberTabDialog(members: List<EventMember>, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    CashDialogShell("Mitglied", onDismiss) {
        LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Rows are keyed by user_id, which must be unique within members because LazyColumn
            // rejects duplicate keys. Tapping a row confirms that member's id at once.
            items(members, key = { it.user_id }) { PickerRow(it.name, { onConfirm(it.user_id) }) }
        }
        PillButton("Abbrechen", onDismiss, Modifier.fillMaxWidth())
    }
}
