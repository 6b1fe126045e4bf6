/*
 * Shows a full-screen dimmed overlay with a centered card that lists move targets and lets the
 * user pick one or cancel. Back, Escape and the cancel button all call onDismiss. Tapping a row
 * only calls onPick with that tab's id and never calls onDismiss, so closing the dialog after a
 * pick is up to the caller.
 */
package app.caltetor.stwrd.ui.bar

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.caltetor.proto.v1.stwrd.Tab
import app.caltetor.stwrd.ui.PlatformBackHandler
import app.caltetor.stwrd.ui.dismissOnEscape
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape

/**
 * Picker listing the other open tabs; picking one runs [onPick] with the
 * target id. Shows an empty state when there is no other open tab.
 */
@Composable
fun MoveLineDialog(
    targets: List<Tab>,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Registers the platform back gesture so it behaves the same as the cancel button.
    PlatformBackHandler { onDismiss() }
    // The Box fills the screen with a 70%-opaque scrim, and the Escape handler sits on this outer
    // layer.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .dismissOnEscape(onDismiss)
                .background(StewardColors.surface950.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center,
    ) {
        // The order of modifiers matters here: the width is capped at 480dp first and the padding
        // is applied inside that cap. On a wide screen the card is therefore 480 − 2×24 = 432dp
        // wide.
        Surface(
            modifier =
                Modifier
                    .widthIn(max = 480.dp)
                    .fillMaxWidth()
                    .padding(24.dp),
            shape = StewardShape.container,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = "Auf welchen Deckel?",
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                // With no targets there is nothing to pick, so only the message and the cancel
                // button are shown.
                if (targets.isEmpty()) {
                    Text(
                        text = "Kein anderer offener Deckel.",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // Capping the list at 360dp makes a long tab list scroll inside the card while
                    // the heading and cancel button stay visible.
                    LazyColumn(
                        modifier = Modifier.heightIn(max = 360.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Rows are keyed by tab id, and LazyColumn requires these keys to be
                        // unique within targets.
                        items(
                            targets,
                            key = { it.id },
                        ) { target ->
                            // Clipboard rows carry the ⎘ glyph so the
                            // user can tell a "this goes to the staging
                            // area" move from a regular tab move.
                            val label =
                                if (target.id == ClipboardStaging.TAB_ID) {
                                    "⎘  ${patronLabel(target).removePrefix("⎘  ")}"
                                } else {
                                    // The clipboard branch above strips one leading glyph prefix
                                    // before adding it back, so the prefix appears exactly once.
                                    // For example, both "⎘  Ablage" and "Ablage" end up as "⎘
                                    // Ablage".
                                    patronLabel(target)
                                }
                            PillButton(
                                text = label,
                                onClick = { onPick(target.id) },
                                modifier = Modifier.fillMaxWidth(),
                                textAlign = TextAlign.Start,
                            )
                        }
                    }
                }
                // The cancel button takes the same exit path as back and Escape.
                PillButton(
                    text = "Abbrechen",
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
