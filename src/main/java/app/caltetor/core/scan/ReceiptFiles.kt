package app.caltetor.core.scan

/** Reads and removes stored receipt files by path. */
interface ReceiptFiles {
  /** The file's bytes, or null when nothing is stored at [path]. */
  fun read(path: String): ByteArray?

  fun delete(path: String) {}
}
