package app.caltetor.stwrd.ui

import androidx.compose.foundation.focusable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Dismiss the enclosing sheet/dialog when Escape is pressed.
 *
 * Grabs focus on entry (`LaunchedEffect`, swallowing failure if there is no
 * focus owner in this subtree) so the key event actually reaches this element.
 *
 * Uses `onPreviewKeyEvent`, not `onKeyEvent`: preview runs parent-before-child,
 * so this catches Escape before any descendant's own key handling, and
 * returning true stops propagation.
 *
 * Put this on the modifier of the sheet/dialog's root composable so it wraps
 * the content itself. Returns the modifier so it chains directly.
 */
@Composable
fun Modifier.dismissOnEscape(onDismiss: () -> Unit): Modifier {
    val focusRequester = remember { FocusRequester() }

    // Keyed on the remembered requester, so focus is requested once when this enters composition,
    // not on every recomposition.
    LaunchedEffect(focusRequester) {
        runCatching { focusRequester.requestFocus() }
    }

    // Rebuilt only when onDismiss changes, so the modifier keeps a stable handler and never calls
    // a stale callback.
    val onPreviewKeyEvent = remember(onDismiss) {
        fun(event: KeyEvent): Boolean {
            // KeyDown only, so one Escape press dismisses once rather than again on key up.
            if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                onDismiss()
                return true
            }
            return false
        }
    }

    // The requester is attached before focusable so requestFocus targets this focusable node.
    return this
        .focusRequester(focusRequester)
        .focusable()
        .onPreviewKeyEvent(onPreviewKeyEvent)
}
