package app.caltetor.stwrd.ui.inventory

/**
 * A captured receipt ready to upload: its bytes, file name and content type.
 */
class CapturedReceipt(val bytes: ByteArray, val filename: String, val contentType: String)
