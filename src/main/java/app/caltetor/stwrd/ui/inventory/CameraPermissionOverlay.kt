/*
 * Shows a modal camera-permission prompt over the app's content. CameraPermissionHost stacks the
 * content and, while prompting is true, blurs it and draws CameraPermissionOverlay above it; the
 * caller supplies the prompting flag, and the overlay reports Cancel only through onDismiss. The
 * overlay reads permission.denied to choose the body text and whether to offer an allow button,
 * which calls permission.request. Text comes from ScanDialogStrings, German by default.
 */
package app.caltetor.stwrd.ui.inventory

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.caltetor.stwrd.ui.bar.PillButton
import app.caltetor.stwrd.ui.bar.PrimaryButton
import app.caltetor.stwrd.ui.theme.KioskIcons
import app.caltetor.stwrd.ui.theme.StewardColors
import app.caltetor.stwrd.ui.theme.StewardShape

/**
 * Wraps the content and blurs it while the camera-permission overlay is up.
 */
@Composable
fun CameraPermissionHost(
    prompting: Boolean,
    permission: CameraPermission,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Box(modifier.fillMaxSize()) {
        // The blur is added only while prompting; otherwise the plain Modifier leaves the content
        // unchanged.
        Box(
            Modifier
                .fillMaxSize()
                .then(if (prompting) Modifier.blur(8.dp) else Modifier)
        ) { content() }
        // Declared after the content, so the Box draws it on top.
        if (prompting) CameraPermissionOverlay(permission, onDismiss)
    }
}

/** In-app camera-permission request shown over a dimmed scrim. */
@Composable
fun CameraPermissionOverlay(
    permission: CameraPermission,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    strings: ScanDialogStrings = ScanDialogStrings.german
) {
    // The empty pointerInput handler makes the scrim a pointer target whose taps do nothing. The
    // 0.82 alpha leaves the blurred content faintly visible.
    Box(
        modifier
            .fillMaxSize()
            .background(StewardColors.surface950.copy(alpha = 0.82f))
            .pointerInput(Unit) {},
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier
                .widthIn(max = 420.dp)
                .clip(StewardShape.container)
                .background(MaterialTheme.colorScheme.surface)
                .border(1.dp, MaterialTheme.colorScheme.outline, StewardShape.container)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(StewardColors.brand.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    KioskIcons.camera,
                    null,
                    Modifier.size(26.dp),
                    tint = StewardColors.brand
                )
            }
            Text(
                strings.cameraTitle,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface
            )
            // Once permission.denied is true, the text switches to cameraDeniedBody.
            Text(
                if (permission.denied) strings.cameraDeniedBody else strings.cameraBody,
                style = MaterialTheme.typography.bodyMedium,
                color = StewardColors.textSecondary
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                PillButton(strings.cancel, onDismiss)
                // When permission is denied, only Cancel is shown, so this overlay cannot request
                // the permission again.
                if (!permission.denied) {
                    // permission.request is passed as the click handler itself.
                    PrimaryButton(
                        strings.cameraAllow,
                        permission.request,
                        icon = KioskIcons.camera
                    )
                }
            }
        }
    }
}
