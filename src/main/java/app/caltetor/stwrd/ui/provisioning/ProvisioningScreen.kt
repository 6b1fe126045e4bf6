/*
 * Renders a centered setup card where a setup code is typed and passed to an injected
 * ProvisioningViewModel, either as first-run setup or, when a Disconnected value is given, as
 * re-pairing after a disconnect. The screen observes the model's state to lock the field and
 * button while Loading and to show an Error message under the button. The typed code is kept only
 * in local remembered state and reaches the model through submit when the button is clicked.
 * Notice draws the tinted boxes for the unsynced warning and for errors, unsyncedWarning builds
 * that warning's singular or plural text, and deviceKindLabel turns the platform's device kind
 * into the label shown in first-run mode.
 */
package app.caltetor.stwrd.ui.provisioning

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.caltetor.proto.v1.stwrd.DeviceKind
import app.caltetor.stwrd.platform.deviceKind
import app.caltetor.stwrd.ui.BusyButtonContent
import app.caltetor.stwrd.ui.busyButtonColors
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape

import org.koin.compose.koinInject

/**
 * Setup flow for a fresh device or a disconnected one: one field for the setup code from the
 * admin console (the device name is set there too). The kind label tells which kind of device
 * is being registered.
 *
 * Without [disconnected] it is the first-run setup. With it, it explains the disconnect, warns
 * about entries that were not transmitted, and offers re-pairing.
 */
@Composable
fun ProvisioningScreen(modifier: Modifier = Modifier, disconnected: Disconnected? = null) {
    // The model is resolved from the Koin container, and the screen uses only its state and submit
    // members.
    val model: ProvisioningViewModel = koinInject()
    // Each new UiState recomposes the screen, but only Loading and Error are checked here, so any
    // other state leaves the input enabled and shows no error.
    val uiState by model.state.collectAsState()
    // The code lives in remember rather than in the model, so it survives recomposition but starts
    // empty again when this screen leaves composition; it is sent untrimmed and unvalidated.
    var code by remember { mutableStateOf("") }

    Box(
        modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        // widthIn caps the card at 520dp on wide screens, and the outer padding keeps a 24dp
        // margin on narrow ones.
        Surface(
            shape = StewardShape.container,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            modifier = Modifier.widthIn(max = 520.dp).padding(24.dp),
        ) {
            Column(
                modifier = Modifier.padding(32.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    if (disconnected != null) "Tablet getrennt" else "Bar-Gerät einrichten",
                    style = MaterialTheme.typography.headlineLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                if (disconnected != null) {
                    Text(
                        "Dieses Gerät ist nicht mehr mit caltetor verbunden: Ein Administrator " +
                            "hat es getrennt, oder ein Update hat alle Bar-Geräte getrennt. " +
                            "Zum Neu-Koppeln in der Vereinsverwaltung unter „Bar-Geräte“ ein " +
                            "neues Gerät anlegen und den Setup-Code hier eingeben.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The warning shows only for a positive count, so zero shows nothing; for
                    // example, unsynced = 3 gives the plural text in the warning tone.
                    if (disconnected.unsynced > 0) {
                        Notice(unsyncedWarning(disconnected.unsynced), StewardColors.statusWarn)
                    }
                } else {
                    Text(
                        "Setup-Code vom Administrator einfügen. Der Gerätename wurde bereits im " +
                            "Web-Portal vergeben. Dieses Gerät wird als " +
                            "„${deviceKindLabel(deviceKind)}“ registriert.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The field is disabled while Loading so the code can't be edited mid-request, and
                // the ASCII keyboard with autocorrect and capitalization off keeps the keyboard
                // from altering a pasted code.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = { Text("Setup-Code") },
                    placeholder = { Text("Code einfügen") },
                    singleLine = true,
                    enabled = uiState !is ProvisioningViewModel.UiState.Loading,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.None,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Ascii,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                // This one flag drives the button's enabled state, its busy colors and its busy
                // content, so all three switch together.
                val loading = uiState is ProvisioningViewModel.UiState.Loading
                // While Loading the button is disabled, so taps in that state do not call submit
                // again.
                Button(
                    onClick = {
                        model.submit(code)
                    },
                    enabled = !loading,
                    shape = StewardShape.control,
                    colors = busyButtonColors(
                        MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.onPrimary, loading,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
                ) {
                    BusyButtonContent(loading) {
                        Text(
                            if (disconnected != null) "Neu koppeln" else "Provisionieren",
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
                // The safe cast gives null for every state other than Error, so the error notice
                // disappears as soon as the state moves on.
                val err = uiState as? ProvisioningViewModel.UiState.Error
                if (err != null) Notice(err.message, StewardColors.statusCrit)
            }
        }
    }
}

/** Toned notice block. */
@Composable
private fun Notice(text: String, tone: Color) {
    // The tint uses 12% of the tone's alpha and the border uses 40%, and the clip comes before the
    // background so the tint follows the container shape's corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(StewardShape.container)
            .background(tone.copy(alpha = 0.12f))
            .border(1.dp, tone.copy(alpha = 0.4f), StewardShape.container)
            .padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text,
            style = MaterialTheme.typography.bodyMedium,
            // The chip-text variant of the tone, readable on the tint.
            color = StewardColors.chipTextFor(tone),
        )
    }
}

/**
 * Warning about entries that were not transmitted and are discarded when re-pairing.
 */
internal fun unsyncedWarning(count: Int): String {
    // Only a count of exactly 1 takes the singular text; every other value, such as 5, gives "5
    // Einträge …" with plural verbs.
    if (count == 1) {
        return "1 Eintrag wurde nicht übertragen und kann nicht mehr gesendet werden. " +
            "Er wird beim Neu-Koppeln verworfen."
    }
    return "$count Einträge wurden nicht übertragen und können nicht mehr gesendet werden. " +
        "Sie werden beim Neu-Koppeln verworfen."
}

/**
 * The else branch catches every kind not listed, including any default or unrecognized enum value,
 * and shows "Unbekannt".
 */
private fun deviceKindLabel(kind: DeviceKind): String = when (kind) {
    DeviceKind.DEVICE_KIND_LINUX_PC -> "Linux PC"
    DeviceKind.DEVICE_KIND_ANDROID -> "Android-Tablet"
    DeviceKind.DEVICE_KIND_IOS -> "iPad"
    else -> "Unbekannt"
}
