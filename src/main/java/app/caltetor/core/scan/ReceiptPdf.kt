package app.caltetor.core.scan

/**
 * Packs receipt page images into a PDF, one page per image, in pure Kotlin with
 * no dependencies.
 *
 * Pages are embedded verbatim as DCTDecode (JPEG) streams, not decoded
 * and re-encoded.
 */
object ReceiptPdf {
  /** Our own ceiling on the size of a built PDF. */
  const val MAX_BYTES: Long = 25_000_000

  // A4, in points. A single width keeps every receipt the same size in a viewer
  // and makes the coordinate maths below trivial.
  private const val PAGE_WIDTH_PT = 595.0

  /**
   * Builds the PDF bytes for [pages], one page each, in the order given.
   *
   * Throws [ReceiptTooLarge] when the result would exceed [MAX_BYTES] rather than
   * returning an oversized payload.
   */
  fun build(pages: List<ByteArray>): ByteArray {
    val body = assemble(pages)
    val total = body.sumOf { it.size.toLong() }
    if (total > MAX_BYTES) throw ReceiptTooLarge(total)

    // This cannot overflow, because total is at most MAX_BYTES here.
    val out = ByteArray(total.toInt())
    var pos = 0
    for (chunk in body) {
      chunk.copyInto(out, pos)
      pos += chunk.size
    }
    return out
  }

  /** The exact size [build] would produce for [pages], without keeping the bytes. */
  fun estimateSize(pages: List<ByteArray>): Long = assemble(pages).sumOf { it.size.toLong() }

  /**
   * The PDF as an ordered list of byte chunks, so the JPEGs are copied in once,
   * not into an intermediate buffer and then again into the result.
   */
  private fun assemble(pages: List<ByteArray>): List<ByteArray> {
    require(pages.isNotEmpty()) { "a receipt needs at least one page" }

    val jpegs = pages.map { jpegInfo(it) }

    // Objects are numbered from 1; each "slot" is a list of chunks that make up
    // one object body, emitted when the file is written.
    val slots = mutableListOf<List<ByteArray>>()
    fun reserve(parts: List<ByteArray>): Int {
      slots += parts
      return slots.size
    }

    // Object 1 is the catalogue; object 2 the page tree. Both are fixed, so they
    // are written first and every page refers back to them by number.
    reserve(listOf(ascii("<< /Type /Catalog /Pages 2 0 R >>")))
    // Kids must name the page objects 3, 6, 9, ... following the same 3 + 3i pattern as base
    // below.
    reserve(listOf(ascii("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${it * 3 + 3} 0 R" }}] /Count ${pages.size} >>")))

    // Three objects per page: the page itself, its JPEG, and its drawing
    // instructions. Reserved as a block so the page can name both by number.
    pages.forEachIndexed { i, bytes ->
      val jpeg = jpegs[i]
      // Page i owns objects base, base+1 (its image) and base+2 (its contents); for i = 1 that is
      // 6, 7, 8. This must agree with the Kids list and with reserve's numbering.
      val base = 3 + i * 3

      // Keeps the aspect ratio at a fixed width: a 1000 x 3000 pixel photo becomes 595 x 1785
      // points.
      val pageHeight = jpeg.height * PAGE_WIDTH_PT / jpeg.width

      reserve(
        listOf(
          ascii(
            "<< /Type /Page /Parent 2 0 R " +
              "/MediaBox [0 0 ${fmt(PAGE_WIDTH_PT)} ${fmt(pageHeight)}] " +
              "/Resources << /XObject << /Im$i ${base + 1} 0 R >> >> " +
              "/Contents ${base + 2} 0 R >>",
          ),
        ),
      )

      // Any component count other than 1 or 4 is labelled RGB.
      val colorSpace = when (jpeg.components) {
        1 -> "/DeviceGray"
        4 -> "/DeviceCMYK"
        else -> "/DeviceRGB"
      }
      // An inverted CMYK JPEG needs a Decode array, or its colours come out inverted.
      val decode = if (jpeg.invertedCmyk) "/Decode [1 0 1 0 1 0 1 0] " else ""

      reserve(
        listOf(
          ascii(
            "<< /Type /XObject /Subtype /Image /Width ${jpeg.width} " +
              "/Height ${jpeg.height} /ColorSpace $colorSpace " +
              "/BitsPerComponent 8 $decode/Filter /DCTDecode /Length ${bytes.size} >>\n" +
              "stream\n",
          ),
          bytes,
          ascii("\nendstream"),
        ),
      )

      // The cm matrix stretches the image's unit square over the whole page. q and Q keep that
      // transform from leaking past this drawing.
      val content = ascii(
        "q ${fmt(PAGE_WIDTH_PT)} 0 0 ${fmt(pageHeight)} 0 0 cm /Im$i Do Q",
      )
      reserve(listOf(ascii("<< /Length ${content.size} >>\nstream\n"), content, ascii("\nendstream")))
    }

    // Now write the body, recording where each object landed for the trailer.
    val out = mutableListOf<ByteArray>()
    var pos = 0L
    fun emit(bytes: ByteArray) {
      out += bytes
      pos += bytes.size
    }

    emit(latin1("%PDF-1.4\n%\u00E2\u00E3\u00CF\u00D3\n")) // binary marker keeps transfer tools honest

    val offsets = LongArray(slots.size)
    for ((idx, parts) in slots.withIndex()) {
      // Recorded before the "N 0 obj" header, which is where the xref entry must point.
      offsets[idx] = pos
      emit(ascii("${idx + 1} 0 obj\n"))
      parts.forEach(::emit)
      emit(ascii("\nendobj\n"))
    }

    // Byte offset of the xref keyword, repeated after startxref.
    val xrefAt = pos
    // The count is one more than the number of objects, to include the free entry 0.
    emit(ascii("xref\n0 ${slots.size + 1}\n"))
    // Each entry is exactly 20 bytes, or offsets after it are garbage.
    emit(ascii("0000000000 65535 f \n"))
    for (offset in offsets) {
      // A ten-digit offset plus " 00000 n \n" gives the fixed 20 bytes.
      emit(ascii("${offset.toString().padStart(10, '0')} 00000 n \n"))
    }
    emit(ascii("trailer\n<< /Size ${slots.size + 1} /Root 1 0 R >>\nstartxref\n$xrefAt\n%%EOF\n"))

    return out
  }

  class JpegInfo(
    val width: Int,
    val height: Int,
    /** 1 = grayscale, 3 = YCbCr/RGB, 4 = CMYK. */
    val components: Int,
    /** The file carries an Adobe APP14 marker, which pins down how CMYK is stored. */
    val adobe: Boolean = false,
    /** The colour transform byte from the Adobe marker. */
    val adobeTransform: Int = 0,
  ) {
    // CMYK JPEGs that carry the Adobe APP14 marker store their channels inverted;
    // only those are flagged, so no other image gets flipped.
    val invertedCmyk: Boolean get() = adobe && components == 4
  }

  /**
   * Reads just enough of a JPEG to embed it: the size, the component count and
   * whether an Adobe marker is present.
   */
  fun jpegInfo(bytes: ByteArray): JpegInfo {
    // The input needs the FF D8 start-of-image marker and more than four bytes.
    require(bytes.size > 4 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) {
      "not a JPEG (no SOI)"
    }
    var at = 2
    var adobe = false
    var adobeTransform = 0
    // Four bytes are needed to read a marker and its length.
    while (at + 4 <= bytes.size) {
      if (bytes[at] != 0xFF.toByte()) {
        at++
        continue
      }
      val marker = bytes[at + 1].toInt() and 0xFF
      // Fill bytes and standalone markers carry no length.
      if (marker == 0xFF) {
        at++
        continue
      }
      // SOI, TEM and RST0-7 are two bytes with no length field.
      if (marker == 0xD8 || marker == 0x01 || marker in 0xD0..0xD7) {
        at += 2
        continue
      }
      if (marker == 0xD9 || marker == 0xDA) break // end of image or scan data before any frame

      val segLen = ((bytes[at + 2].toInt() and 0xFF) shl 8) or (bytes[at + 3].toInt() and 0xFF)

      // APP14 with the "Adobe" signature records the CMYK transform.
      if (marker == 0xEE && segLen >= 14 && at + 15 < bytes.size && isAdobe(bytes, at + 4)) {
        adobe = true
        adobeTransform = bytes[at + 15].toInt() and 0xFF
      }

      // C4, C8 and CC fall inside the C0-CF range but are not frame headers.
      val isFrame = marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC
      if (isFrame) {
        // Payload after the length: precision(1) height(2) width(2) components(1).
        require(at + 9 < bytes.size) { "truncated JPEG frame header" }
        // In the frame header the height comes before the width; at+4 is the precision byte.
        val height = ((bytes[at + 5].toInt() and 0xFF) shl 8) or (bytes[at + 6].toInt() and 0xFF)
        val width = ((bytes[at + 7].toInt() and 0xFF) shl 8) or (bytes[at + 8].toInt() and 0xFF)
        val components = bytes[at + 9].toInt() and 0xFF
        require(width > 0 && height > 0) { "JPEG frame has no size" }
        // Returns at the first frame, so an APP14 marker placed after it is never seen.
        return JpegInfo(width, height, components, adobe, adobeTransform)
      }
      // segLen counts its own two bytes. Adding 2 for the marker always advances at least 2, so
      // even a zero length cannot stall the loop.
      at += 2 + segLen
    }
    throw IllegalArgumentException("JPEG without a frame header")
  }

  private fun isAdobe(bytes: ByteArray, at: Int): Boolean =
    bytes[at] == 'A'.code.toByte() && bytes[at + 1] == 'd'.code.toByte() &&
      bytes[at + 2] == 'o'.code.toByte() && bytes[at + 3] == 'b'.code.toByte() &&
      bytes[at + 4] == 'e'.code.toByte()

  /** "12" rather than "12.00": produces the smaller, cleaner content stream. */
  private fun fmt(v: Double): String {
    // Round to hundredths before printing.
    val cents = (v * 100 + 0.5).toLong()
    // Rounds half up: 841.889 becomes 84189 cents and prints "841.89"; 297.5 prints "297.5".
    val whole = cents / 100
    val frac = (cents % 100).toInt()
    // padStart keeps 12.05 as "12.05" rather than "12.5" before trailing zeros are trimmed.
    return if (frac == 0) "$whole" else "$whole.${frac.toString().padStart(2, '0').trimEnd('0')}"
  }

  // Each char becomes one byte, keeping only its low 8 bits.
  private fun ascii(s: String): ByteArray =
    ByteArray(s.length) { s[it].code.toByte() }

  private fun latin1(s: String): ByteArray = ByteArray(s.length) { s[it].code.toByte() }

  /** Thrown when the photos do not fit under the cap. */
  class ReceiptTooLarge(val bytes: Long, val max: Long = MAX_BYTES) :
    IllegalArgumentException("receipt PDF would be $bytes bytes, over the $max byte cap")
}
