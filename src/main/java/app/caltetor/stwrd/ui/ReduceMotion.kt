package app.caltetor.stwrd.ui

import androidx.compose.runtime.Composable

/** Whether the system asks for reduced motion. */
@Composable
expect fun rememberReduceMotion(): Boolean
