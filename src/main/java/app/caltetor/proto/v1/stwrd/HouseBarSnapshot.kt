/*
 * Holds one organization's bar snapshot as a proto3 message made with the Wire library: an
 * organization id, a repeated list of tabs, an optional summary and an optional timestamp, plus
 * any field bytes the schema doesn't know. The companion ADAPTER does all the wire work. Decoding
 * reads each tag into locals and then builds one instance. Encoding writes only the fields that
 * differ from their proto3 defaults, and it writes the unknown bytes back. Instances can't be
 * changed, so new values are made with copy, and redact gives a cleaned copy for logging.
 */
package app.caltetor.proto.v1.stwrd

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax.PROTO_3
import com.squareup.wire.WireField
import com.squareup.wire.internal.decodeMessageOrMerge
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import java.time.Instant
import kotlin.DeprecationLevel
import okio.ByteString

/**
 * Tabs comes in as a plain constructor parameter, not a property, so that the body can store it
 * through immutableCopyOf. Unknown bytes are kept so a decode followed by an encode passes fields
 * from a newer schema through.
 */
class HouseBarSnapshot(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "organizationId",
    schemaIndex = 0,
  )
  val organization_id: String = "",
  tabs: List<HouseTab> = emptyList(),
  @field:WireField(
    tag = 3,
    adapter = "app.caltetor.proto.v1.stwrd.OrgBarSummary#ADAPTER",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  val summary: OrgBarSummary? = null,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#INSTANT",
    label = WireField.Label.OMIT_IDENTITY,
    jsonName = "generatedAt",
    schemaIndex = 3,
  )
  val generated_at: Instant? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<HouseBarSnapshot, Nothing>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 2,
    adapter = "app.caltetor.proto.v1.stwrd.HouseTab#ADAPTER",
    label = WireField.Label.REPEATED,
    schemaIndex = 1,
  )
  /**
   * Stores the tabs through immutableCopyOf under the name "tabs", so the property is a read-only
   * list rather than the list the caller passed in.
   */
  val tabs: List<HouseTab> = immutableCopyOf("tabs", tabs)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * It is hidden from Kotlin callers and always throws; to change a value, call copy instead.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is HouseBarSnapshot) return false
    // Unknown fields count toward equality, so two snapshots with the same known fields but
    // different unknown bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (organization_id != other.organization_id) return false
    if (tabs != other.tabs) return false
    if (summary != other.summary) return false
    if (generated_at != other.generated_at) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the inherited hashCode field, and 0 means it has not been worked out
    // yet. A snapshot whose real hash is 0 is therefore worked out again on every call.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + organization_id.hashCode()
      result = result * 37 + tabs.hashCode()
      result = result * 37 + (summary?.hashCode() ?: 0)
      result = result * 37 + (generated_at?.hashCode() ?: 0)
      hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The organization id is always printed, even when empty. The other fields appear only when
    // set, and unknown bytes are never printed.
    result += """organization_id=${sanitize(organization_id)}"""
    if (tabs.isNotEmpty()) result += """tabs=$tabs"""
    if (summary != null) result += """summary=$summary"""
    if (generated_at != null) result += """generated_at=$generated_at"""
    return result.joinToString(prefix = "HouseBarSnapshot{", separator = ", ", postfix = "}")
  }

  fun copy(
    organization_id: String = this.organization_id,
    tabs: List<HouseTab> = this.tabs,
    summary: OrgBarSummary? = this.summary,
    generated_at: Instant? = this.generated_at,
    unknownFields: ByteString = this.unknownFields,
  ): HouseBarSnapshot = HouseBarSnapshot(organization_id, tabs, summary, generated_at,
      unknownFields)

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<HouseBarSnapshot> = object : ProtoAdapter<HouseBarSnapshot>(
      FieldEncoding.LENGTH_DELIMITED, 
      HouseBarSnapshot::class, 
      "type.googleapis.com/caltetor.v1.stwrd.HouseBarSnapshot", 
      PROTO_3, 
      null, 
      "caltetor/v1/stwrd/house_bar.proto"
    ) {
      override fun encodedSize(`value`: HouseBarSnapshot): Int {
        var size = value.unknownFields.size
        // A field at its identity value is skipped. Worked example: an id of "ab" adds 1 byte of
        // tag, 1 byte of length and 2 bytes of data, 4 in all; an empty id adds 0.
        if (value.organization_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1,
            value.organization_id)
        // An empty tabs list adds nothing, so no check is needed here.
        size += HouseTab.ADAPTER.asRepeated().encodedSizeWithTag(2, value.tabs)
        if (value.summary != null) size += OrgBarSummary.ADAPTER.encodedSizeWithTag(3,
            value.summary)
        if (value.generated_at != null) size += ProtoAdapter.INSTANT.encodedSizeWithTag(4,
            value.generated_at)
        return size
      }

      // The fields are written in the same order and under the same conditions that encodedSize
      // counts, so the sizes agree.
      override fun encode(writer: ProtoWriter, `value`: HouseBarSnapshot) {
        if (value.organization_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.organization_id)
        HouseTab.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.tabs)
        if (value.summary != null) OrgBarSummary.ADAPTER.encodeWithTag(writer, 3, value.summary)
        if (value.generated_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 4,
            value.generated_at)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: HouseBarSnapshot) {
        // A reverse writer fills its buffer from the end, so the steps run in the opposite order.
        // Writing the unknown bytes first puts them last in the output.
        writer.writeBytes(value.unknownFields)
        if (value.generated_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 4,
            value.generated_at)
        if (value.summary != null) OrgBarSummary.ADAPTER.encodeWithTag(writer, 3, value.summary)
        HouseTab.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.tabs)
        if (value.organization_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1,
            value.organization_id)
      }

      override fun decode(reader: ProtoReader): HouseBarSnapshot {
        // Each local starts at the constructor default, so a field missing from the input decodes
        // the same way as an unset field.
        var organization_id: String = ""
        val tabs = mutableListOf<HouseTab>()
        var summary: OrgBarSummary? = null
        var generated_at: Instant? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 appears more than once, the last value wins.
            1 -> organization_id = ProtoAdapter.STRING.decode(reader)
            // Each tag 2 record adds one tab to the list, keeping the order in which the tabs
            // arrived.
            2 -> tabs.add(HouseTab.ADAPTER.decode(reader))
            // Repeated occurrences of a message field are merged into the earlier value.
            3 -> summary = decodeMessageOrMerge(OrgBarSummary.ADAPTER, reader, summary)
            // Tags the schema doesn't know are kept by readUnknownField, and forEachTag returns
            // them as bytes.
            4 -> generated_at = decodeMessageOrMerge(ProtoAdapter.INSTANT, reader, generated_at)
            else -> reader.readUnknownField(tag)
          }
        }
        return HouseBarSnapshot(
          organization_id = organization_id,
          tabs = tabs,
          summary = summary,
          generated_at = generated_at,
          unknownFields = unknownFields
        )
      }

      // The organization id is kept as it is. Nested messages are redacted through their own
      // adapters, and the unknown bytes are dropped because they can't be checked.
      override fun redact(`value`: HouseBarSnapshot): HouseBarSnapshot = value.copy(
        tabs = value.tabs.redactElements(HouseTab.ADAPTER),
        summary = value.summary?.let(OrgBarSummary.ADAPTER::redact),
        generated_at = value.generated_at?.let(ProtoAdapter.INSTANT::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
