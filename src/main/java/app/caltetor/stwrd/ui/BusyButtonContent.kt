package app.caltetor.stwrd.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Spinnergröße und -strichstärke.
private val SPINNER_SIZE = 20.dp
private val SPINNER_STROKE = 2.dp

/**
 * Inhalt eines Aktions-Buttons mit Wartezustand: Während [busy] bleibt [label] unsichtbar
 * (alpha 0) im Layout, damit die Button-Größe konstant bleibt, und darüber erscheint ein
 * Spinner in der aktuellen Inhaltsfarbe.
 */
@Composable
fun BusyButtonContent(
    busy: Boolean,
    label: @Composable () -> Unit,
) {
    // The outer Box is as large as its biggest child, so the hidden label sets the size whenever
    // it is at least 20 dp each way, and Center puts the spinner over its middle.
    Box(contentAlignment = Alignment.Center) {
        // Das Label bleibt auch unsichtbar im Layout und hält so die Größe.
        Box(
            modifier = Modifier.alpha(if (busy) 0f else 1f),
            contentAlignment = Alignment.TopStart,
        ) { label() }
        if (busy) {
            // The spinner takes the current content color, so it matches the label color set by
            // the button.
            val spinnerColor = LocalContentColor.current
            val spinnerModifier = Modifier.size(SPINNER_SIZE)
            // Bei reduzierter Bewegung ein statischer Dreiviertel-Bogen statt des drehenden Spinners.
            if (rememberReduceMotion()) {
                // A fixed progress of 0.75 draws three quarters of the ring and does not animate.
                CircularProgressIndicator(
                    progress = { 0.75f },
                    modifier = spinnerModifier,
                    color = spinnerColor,
                    strokeWidth = SPINNER_STROKE,
                )
            } else {
                CircularProgressIndicator(
                    modifier = spinnerModifier,
                    color = spinnerColor,
                    strokeWidth = SPINNER_STROKE,
                )
            }
        }
    }
}

/**
 * Button-Farben, die im deaktivierten Zustand während [busy] die normalen Farben behalten
 * (ein beschäftigter Button soll nicht ausgegraut wirken); sonst gelten die
 * Standard-Deaktiviert-Farben.
 */
@Composable
fun busyButtonColors(
    containerColor: Color,
    contentColor: Color,
    busy: Boolean,
): ButtonColors {
    // Only read for the theme's default disabled colors.
    val defaults =
        ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
        )
    // While busy, the disabled colors equal the enabled ones.
    return ButtonDefaults.buttonColors(
        containerColor = containerColor,
        contentColor = contentColor,
        disabledContainerColor = if (busy) containerColor else defaults.disabledContainerColor,
        disabledContentColor = if (busy) contentColor else defaults.disabledContentColor,
    )
}
