/*
 * Defines an immutable proto3 message that holds a user id and a patron name, along with its
 * ProtoAdapter for protobuf bytes. Proto3 identity rules apply here: the empty string is the
 * default, it is never written, and decode returns it for any field missing from the input. Decode
 * walks the tags into local variables and then builds the message. Unrecognized tags are kept as
 * raw bytes and written back after the known fields.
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
import kotlin.jvm.JvmField
import okio.ByteString

/**
 * Both strings default to empty rather than null, so an absent field cannot be told apart from one
 * explicitly set to "".
 */
class OpenTab(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "userId",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  val user_id: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "patronName",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  val patron_name: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<OpenTab, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws and is hidden from Kotlin callers; use copy to get a changed instance.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is OpenTab) return false
    if (unknownFields != other.unknownFields) return false
    if (user_id != other.user_id) return false
    if (patron_name != other.patron_name) return false
    return true
  }

  /**
   * Caches the result in the base class's slot, with 0 meaning not yet computed. Example: if
   * unknownFields hashes to 1 and both strings are empty (hash 0), the result is 1*37+0=37, then
   * 37*37+0=1369.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + user_id.hashCode()
      result = result * 37 + patron_name.hashCode()
      super.hashCode = result
    }
    return result
  }

  /**
   * Both fields are always printed, even when empty. sanitize escapes characters such as commas
   * and braces so that a name containing them does not blur the field boundaries.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """user_id=${sanitize(user_id)}"""
    result += """patron_name=${sanitize(patron_name)}"""
    return result.joinToString(prefix = "OpenTab{", separator = ", ", postfix = "}")
  }

  public fun copy(
    user_id: String = this.user_id,
    patron_name: String = this.patron_name,
    unknownFields: ByteString = this.unknownFields,
  ): OpenTab = OpenTab(user_id, patron_name, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<OpenTab> = object : ProtoAdapter<OpenTab>(
      FieldEncoding.LENGTH_DELIMITED, 
      OpenTab::class, 
      "type.googleapis.com/caltetor.v1.stwrd.OpenTab", 
      Syntax.PROTO_3, 
      null, 
      "caltetor/v1/stwrd/bar.proto"
    ) {
      // An empty string adds 0 bytes. Example: user_id "ab" adds one tag byte, one length byte and
      // two data bytes, 4 in all, so a default instance measures 0.
      public override fun encodedSize(`value`: OpenTab): Int {
        var size = value.unknownFields.size
        if (value.user_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.user_id)
        if (value.patron_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2,
            value.patron_name)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: OpenTab) {
        if (value.user_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.user_id)
        if (value.patron_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.patron_name)
        writer.writeBytes(value.unknownFields)
      }

      // Fields are written in reverse tag order because this writer fills its output from the end,
      // which gives the same bytes as the forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: OpenTab) {
        writer.writeBytes(value.unknownFields)
        if (value.patron_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.patron_name)
        if (value.user_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.user_id)
      }

      // A string tag that occurs more than once simply overwrites the earlier value, so the last
      // occurrence wins.
      public override fun decode(reader: ProtoReader): OpenTab {
        var user_id: String = ""
        var patron_name: String = ""
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> user_id = ProtoAdapter.STRING.decode(reader)
            2 -> patron_name = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return OpenTab(
          user_id = user_id,
          patron_name = patron_name,
          unknownFields = unknownFields
        )
      }

      // Neither string field is marked as redacted, so redaction only clears the unknown bytes.
      public override fun redact(`value`: OpenTab): OpenTab = value.copy(
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
