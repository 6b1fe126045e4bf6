package app.caltetor.stwrd.ui

import androidx.compose.runtime.Composable

/** Calls [onBack] on a system back while [enabled]. */
@Composable
expect fun PlatformBackHandler(enabled: Boolean = true, onBack: () -> Unit)
