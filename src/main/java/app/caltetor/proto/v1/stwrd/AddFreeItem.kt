/*
 * AddFreeItem is an immutable proto3 message with three fields: a tab id, a name and a price in
 * cents. Its Wire ProtoAdapter sizes, encodes and decodes the message. Fields equal to their
 * default ("" or 0) are never written, and decode restores absent fields to those defaults, so an
 * empty value and a missing one read back alike. Tags it does not recognise are kept in
 * unknownFields and written back after the known fields, so they survive a round trip.
 */
package app.caltetor.proto.v1.stwrd

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.WireField
import com.squareup.wire.`internal`.sanitize
import kotlin.DeprecationLevel
import okio.ByteString

class AddFreeItem(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "tabId",
    schemaIndex = 0,
  )
  val tab_id: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  val name: String = "",
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "priceCents",
    schemaIndex = 2,
  )
  val price_cents: Int = 0,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<AddFreeItem, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws, and the deprecation hides it from Kotlin callers; build changed values with
   * copy instead.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is AddFreeItem) return false
    // The preserved unknown bytes count toward equality, so two messages with the same three
    // fields but different unknown data are not equal.
    if (unknownFields != other.unknownFields) return false
    if (tab_id != other.tab_id) return false
    if (name != other.name) return false
    if (price_cents != other.price_cents) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the base class, with zero meaning not yet computed, so a hash that
    // comes out as 0 is recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + tab_id.hashCode()
      result = result * 37 + name.hashCode()
      result = result * 37 + price_cents.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """tab_id=${sanitize(tab_id)}"""
    result += """name=${sanitize(name)}"""
    result += """price_cents=$price_cents"""
    return result.joinToString(prefix = "AddFreeItem{", separator = ", ", postfix = "}")
  }

  /**
   * By default the copy carries over unknownFields as well as the three fields.
   */
  fun copy(
    tab_id: String = this.tab_id,
    name: String = this.name,
    price_cents: Int = this.price_cents,
    unknownFields: ByteString = this.unknownFields,
  ): AddFreeItem = AddFreeItem(tab_id, name, price_cents, unknownFields)

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<AddFreeItem> = object : ProtoAdapter<AddFreeItem>(
      FieldEncoding.LENGTH_DELIMITED, 
      AddFreeItem::class, 
      "type.googleapis.com/caltetor.v1.stwrd.AddFreeItem", 
      Syntax.PROTO_3, 
      null, 
      "caltetor/v1/stwrd/bar.proto"
    ) {
      // This size must match what encode writes. For example, tab_id "t1" costs 4 bytes: a tag
      // byte, a length byte and 2 data bytes. A negative price costs 11 bytes, because a negative
      // int32 is written as a 10-byte varint after its tag.
      override fun encodedSize(value: AddFreeItem): Int {
        var size = value.unknownFields.size
        if (value.tab_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.tab_id)
        if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.name)
        if (value.price_cents != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.price_cents)
        return size
      }

      override fun encode(writer: ProtoWriter, value: AddFreeItem) {
        if (value.tab_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.tab_id)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.name)
        if (value.price_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.price_cents)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills from the end, so the fields go in reverse order here. The
      // resulting bytes come out in the same order as the forward encode: 1, 2, 3, then the
      // unknown data.
      override fun encode(writer: ReverseProtoWriter, value: AddFreeItem) {
        writer.writeBytes(value.unknownFields)
        if (value.price_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.price_cents)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.name)
        if (value.tab_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.tab_id)
      }

      override fun decode(reader: ProtoReader): AddFreeItem {
        var tab_id = ""
        var name = ""
        var price_cents = 0
        // If a tag repeats in the input, each read overwrites the last, so the final value wins.
        // Any other tag is collected into the returned unknown bytes.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> tab_id = ProtoAdapter.STRING.decode(reader)
            2 -> name = ProtoAdapter.STRING.decode(reader)
            3 -> price_cents = ProtoAdapter.INT32.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return AddFreeItem(
          tab_id = tab_id,
          name = name,
          price_cents = price_cents,
          unknownFields = unknownFields
        )
      }

      // Redaction drops only the unknown bytes; tab_id, name and price_cents are kept as they are.
      override fun redact(value: AddFreeItem): AddFreeItem = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
