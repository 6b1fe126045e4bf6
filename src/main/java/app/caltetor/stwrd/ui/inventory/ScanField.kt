package app.caltetor.stwrd.ui.inventory

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import app.caltetor.stwrd.ui.theme.KioskIcons

/**
 * Eingabezeile fuer Barcode-Scans. Unterstuetzt physische Tastaturen /
 * Hardware-Scanner: Zeichen landen im Feld, ein Zeilenumbruch (\n oder \r)
 * oder die Enter-Taste signalisiert das Ende eines Scans und ruft [onScan] auf.
 * Ohne Kamera-Scan wird das Feld standardmaessig automatisch fokussiert.
 */
@Composable
fun ScanField(
    onScan: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Code scannen oder eingeben",
    autoFocus: Boolean = !cameraScanningSupported(),
) {
    val text = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }

    if (autoFocus) {
        LaunchedEffect(Unit) {
            // If focus cannot be requested, the field simply stays unfocused.
            runCatching { focus.requestFocus() }
        }
    }

    val kb = KeyboardOptions(imeAction = ImeAction.Done)
    val act = KeyboardActions(
        onDone = { emit(onScan, text) },
        onGo = { emit(onScan, text) },
        onSearch = { emit(onScan, text) },
    )

    OutlinedTextField(
        value = text.value,
        onValueChange = { v ->
            if (v.contains('\n') || v.contains('\r')) {
                // A scanner suffix or pasted text may contain breaks anywhere; all of them are
                // removed and the joined rest is sent as one code.
                val clean = v.replace("\n", "").replace("\r", "")
                text.value = clean
                emit(onScan, text)
            } else {
                text.value = v
            }
        },
        label = { Text(label) },
        singleLine = true,
        modifier = modifier
            .focusRequester(focus)
            .onPreviewKeyEvent { e ->
                val isEnter = e.key == Key.Enter || e.key == Key.NumPadEnter
                // Both KeyDown and KeyUp fire emit; the second call finds the field already
                // cleared and does nothing. Returning true consumes Enter so no line break reaches
                // the field.
                if (isEnter && (e.type == KeyEventType.KeyUp || e.type == KeyEventType.KeyDown)) {
                    emit(onScan, text)
                    true
                } else false
            },
        trailingIcon = {
            if (text.value.isNotBlank()) {
                IconButton(onClick = { emit(onScan, text) }) { ScanIcon() }
            }
        },
        keyboardOptions = kb,
        keyboardActions = act,
    )
}

private fun emit(onScan: (String) -> Unit, text: MutableState<String>) {
    // The field is cleared before onScan runs, so repeated triggers from one scan send the code
    // only once; blank input is dropped.
    val code = text.value.trim()
    text.value = ""
    if (code.isNotEmpty()) onScan(code)
}

/**
 * Grobe Symbologie-Heuristik: nur Ziffern mit
 * 13 Stellen -> ean13; 12 -> upc_a; 8 -> ean8; sonst "other".
 */
fun guessSymbology(code: String): String {
    // An empty code passes the digit test but has length 0, so it yields "other".
    if (!code.all { it.isDigit() }) return "other"
    return when (code.length) {
        13 -> "ean13"
        12 -> "upc_a"
        8 -> "ean8"
        else -> "other"
    }
}

/** This build reads no codes with the camera: codes come from a hardware scanner or the keyboard. */
fun cameraScanningSupported(): Boolean = false

/** The field's send action. */
@Composable
fun ScanIcon() = Icon(KioskIcons.arrowRight, "Code übernehmen")
