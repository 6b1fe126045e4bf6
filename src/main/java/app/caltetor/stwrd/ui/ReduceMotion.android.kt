package app.caltetor.stwrd.ui

import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

// An animator duration scale of 0 in the system settings is taken as a request for reduced motion.
@Composable
actual fun rememberReduceMotion(): Boolean {
    val context = LocalContext.current
    // Read once per context; a later settings change is not seen.
    return remember(context) {
        // An absent setting counts as 1, so motion is not reduced.
        Settings.Global.getFloat(
            context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
        ) == 0f
    }
}
