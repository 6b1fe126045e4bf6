/*
 * Reusable kiosk controls that wrap Material 3 buttons and a dialog in the Steward shape and
 * colours. Every button gets at least touch-target height, so mixed controls line up in one row.
 * None of them hold state: the caller owns selection, visibility and what each click does. The
 * confirm dialog is built from two pill buttons, so it looks like the other secondary actions.
 */
package app.caltetor.stwrd.ui.bar

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape
import app.caltetor.stwrd.ui.theme.StewardSize

// Shared controls of the kiosk screens, drawn in the Steward colours and shapes.

/** Secondary action: outlined, with text and border in [tint]. A [textAlign] also stretches the text. */
@Composable
fun PillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = StewardColors.textPrimary,
    textAlign: TextAlign? = null,
) {
    // heightIn keeps the caller's modifier and only raises the minimum height. The border uses the
    // tint at half alpha, so it stays lighter than the text.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = StewardSize.touchTarget),
        shape = StewardShape.control,
        border = BorderStroke(1.dp, tint.copy(alpha = 0.5f)),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = tint),
    ) {
        // The text fills the width only when an alignment is given, because alignment has no
        // visible effect on text that only wraps its content.
        Text(
            text,
            modifier = if (textAlign != null) Modifier.fillMaxWidth() else Modifier,
            style = MaterialTheme.typography.labelLarge,
            textAlign = textAlign,
        )
    }
}

/** Main action of a screen or dialog: filled in the brand colour, with an optional leading [icon]. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    // Only the enabled colours are overridden, so when enabled is false Material's default
    // disabled colours apply.
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = StewardSize.touchTarget),
        enabled = enabled,
        shape = StewardShape.control,
        colors = ButtonDefaults.buttonColors(
            containerColor = StewardColors.brand,
            contentColor = StewardColors.onFill,
        ),
    ) {
        // Without an icon no spacer is added, so the label stays centred.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

/** One choice of a group: brand-tinted while [selected]. */
@Composable
fun ToggleChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Selection changes only the colours and keeps the size and border width, so a group does not
    // shift when the choice changes. An unselected chip keeps a transparent fill.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = StewardSize.touchTarget),
        shape = StewardShape.control,
        border = BorderStroke(1.dp, if (selected) StewardColors.brand else StewardColors.borderStrong),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (selected) StewardColors.brand.copy(alpha = 0.18f) else Color.Transparent,
            contentColor = if (selected) StewardColors.textPrimary else StewardColors.textSecondary,
        ),
    ) {
        // A single line stops a long label from making one chip taller than the others in its
        // group.
        Text(label, style = MaterialTheme.typography.labelLarge, maxLines = 1)
    }
}

/** Icon-only step action (plus, minus, move) with a touch-sized target. */
@Composable
fun StepperButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = StewardColors.textPrimary,
) {
    // This button is sized to the touch target in both dimensions, unlike the other controls,
    // which only set a minimum height.
    IconButton(
        onClick = onClick,
        modifier = modifier.size(StewardSize.touchTarget),
        colors = IconButtonDefaults.iconButtonColors(contentColor = tint),
    ) {
        Icon(icon, contentDescription = contentDescription)
    }
}

/** Asks before a destructive action; [confirmLabel] is shown in the critical colour. */
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A tap outside or a back press calls onDismiss, the same as the cancel button. The dialog
    // never hides itself, so the caller must stop showing it in both callbacks.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(body) },
        confirmButton = { PillButton(confirmLabel, onConfirm, tint = StewardColors.statusCrit) },
        dismissButton = { PillButton("Abbrechen", onDismiss) },
        shape = StewardShape.container,
        containerColor = StewardColors.surface900,
    )
}
