package app.caltetor.core.scan

import java.io.IOException

/**
 * Stores receipt page images.
 */
interface ReceiptStore : ReceiptFiles {
  /** Writes a page and returns the handle the caller keeps. */
  @Throws(IOException::class)
  fun write(name: String, bytes: ByteArray): String

  /**
   * Redeclared without a body, so every implementation has to supply its own delete.
   */
  override fun delete(path: String)

  /** Removes stored pages; does nothing by default. */
  fun clear() {}
}
