package app.caltetor.stwrd.ui.inventory

import androidx.compose.runtime.Composable

/** Returns a launcher that lets the operator pick a receipt image and hands it to [onPicked]. */
@Composable
expect fun rememberReceiptPicker(onPicked: (CapturedReceipt) -> Unit): () -> Unit
