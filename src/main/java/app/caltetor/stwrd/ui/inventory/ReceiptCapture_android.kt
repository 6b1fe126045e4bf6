package app.caltetor.stwrd.ui.inventory

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
actual fun rememberReceiptPicker(onPicked: (CapturedReceipt) -> Unit): () -> Unit {
    val context = LocalContext.current
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            uri ?: return@rememberLauncherForActivityResult
            val resolver = context.contentResolver
            // An unknown type is treated as JPEG.
            val mime = resolver.getType(uri) ?: "image/jpeg"
            // If no stream is returned, the pick is dropped without notice.
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return@rememberLauncherForActivityResult
            // The extension follows the MIME type, and anything but png or pdf becomes jpg.
            val ext =
                when {
                    mime.contains("png") -> "png"
                    mime.contains("pdf") -> "pdf"
                    else -> "jpg"
                }
            onPicked(CapturedReceipt(bytes, "beleg.$ext", mime))
        }
    return remember(launcher) { { launcher.launch("image/*") } }
}
