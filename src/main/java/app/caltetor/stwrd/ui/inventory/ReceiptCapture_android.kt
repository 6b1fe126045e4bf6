/*
 * Connects the inventory screens to Android: one function opens the system content picker and
 * hands back the chosen receipt's bytes, a file name and a MIME type, and the other tracks and
 * requests the camera permission. Both keep their launchers through recomposition, so the returned
 * lambdas can be called later from click handlers.
 */
package app.caltetor.stwrd.ui.inventory

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

@Composable
actual fun rememberReceiptPicker(onPicked: (CapturedReceipt) -> Unit): () -> Unit {
    val context = LocalContext.current
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            uri ?: return@rememberLauncherForActivityResult
            val resolver = context.contentResolver
            val mime = resolver.getType(uri) ?: "image/jpeg"
            // If the stream cannot be opened nothing is reported; otherwise the whole file is read
            // into memory.
            val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return@rememberLauncherForActivityResult
            // Matched by substring, so "application/pdf" gives pdf, while "image/webp" falls
            // through to jpg.
            val ext =
                when {
                    mime.contains("png") -> "png"
                    mime.contains("pdf") -> "pdf"
                    else -> "jpg"
                }
            onPicked(CapturedReceipt(bytes, "beleg.$ext", mime))
        }
    return remember(launcher) { { launcher.launch("image/jpeg") } }
}

/** CAMERA as granted, denied (after asking) or not yet asked, with a request that asks. */
@Composable
fun rememberCameraPermission(): CameraPermission {
    val context = LocalContext.current
    // Read only on first composition; after that only the request result below changes it.
    var granted by remember { mutableStateOf(context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) }
    var denied by remember { mutableStateOf(false) }
    // denied stays false until a request has returned, so "never asked" and "refused" stay apart.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it; denied = !it }
    return CameraPermission(granted, denied) { launcher.launch(Manifest.permission.CAMERA) }
}
