package app.caltetor.stwrd.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import app.caltetor.stwrd.ui.theme.KioskIcons
import app.caltetor.stwrd.ui.theme.StewardColors

@Suppress("ktlint:standard:function-naming")
object `ComposableSingletons$KioskAlertStripKt` {
    /**
     * With no contentDescription, screen readers skip the icon.
     */
    internal val `lambda$-1082500203`: @Composable () -> Unit = {
        Icon(
            imageVector = KioskIcons.close,
            contentDescription = null,
            tint = StewardColors.textSecondary,
        )
    }
}
