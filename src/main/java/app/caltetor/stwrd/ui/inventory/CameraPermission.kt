package app.caltetor.stwrd.ui.inventory

/**
 * Whether CAMERA is granted or denied, and a way to ask for it.
 */
class CameraPermission(val granted: Boolean, val denied: Boolean, val request: () -> Unit)
