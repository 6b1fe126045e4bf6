/*
 * Models a proto3 message holding a list of EventReport entries and an optional generation
 * timestamp, with a ProtoAdapter that sizes, writes, reads and redacts it. Decoding collects every
 * tag-1 entry in arrival order and keeps unrecognised tags as raw bytes. Both encoders write those
 * bytes back out, so reading and then writing a message keeps them. Equality and hashing cover
 * both fields plus those unknown bytes.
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
import com.squareup.wire.`internal`.decodeMessageOrMerge
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.`internal`.redactElements
import okio.ByteString
import java.time.Instant

class EventReportList(
  events: List<EventReport> = emptyList(),
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#INSTANT",
    jsonName = "generatedAt",
    schemaIndex = 1,
    label = WireField.Label.OMIT_IDENTITY,
  )
  val generated_at: Instant? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<EventReportList, Nothing>(ADAPTER, unknownFields) {
  @field:WireField(
    tag = 1,
    adapter = "app.caltetor.proto.v1.stwrd.EventReport#ADAPTER",
    schemaIndex = 0,
    label = WireField.Label.REPEATED,
  )
  /**
   * The list passed in is copied into an unmodifiable one, so later changes to a caller's mutable
   * list do not reach this message.
   */
  val events: List<EventReport> = immutableCopyOf("events", events)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Hidden from Kotlin and throws if reached; build changed values with copy instead.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is EventReportList) return false
    // Unknown bytes take part in equality, so two lists with the same events and timestamp but
    // different unrecognised fields are not equal.
    if (unknownFields != other.unknownFields) return false
    if (events != other.events) return false
    if (generated_at != other.generated_at) return false
    return true
  }

  override fun hashCode(): Int {
    // super.hashCode caches the result, with 0 meaning not yet computed; a message whose hash
    // truly comes out as 0 is recomputed on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + events.hashCode()
      result = result * 37 + (generated_at?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    if (events.isNotEmpty()) result += """events=$events"""
    if (generated_at != null) result += """generated_at=$generated_at"""
    return result.joinToString(prefix = "EventReportList{", separator = ", ", postfix = "}")
  }

  fun copy(
    events: List<EventReport> = this.events,
    generated_at: Instant? = this.generated_at,
    unknownFields: ByteString = this.unknownFields,
  ): EventReportList = EventReportList(events, generated_at, unknownFields)

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<EventReportList> = object : ProtoAdapter<EventReportList>(
      FieldEncoding.LENGTH_DELIMITED, 
      EventReportList::class, 
      "type.googleapis.com/caltetor.v1.stwrd.EventReportList", 
      PROTO_3, 
      null, 
      "caltetor/v1/stwrd/reports.proto"
    ) {
      override fun encodedSize(`value`: EventReportList): Int {
        var size = value.unknownFields.size
        // An empty events list adds 0 bytes, because a repeated field with no elements writes
        // nothing.
        size += EventReport.ADAPTER.asRepeated().encodedSizeWithTag(1, value.events)
        // Must use the same null test as encode, or the size reported would not match the bytes
        // written.
        if (value.generated_at != null) size += ProtoAdapter.INSTANT.encodedSizeWithTag(2, value.generated_at)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: EventReportList) {
        EventReport.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.events)
        if (value.generated_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 2, value.generated_at)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so the steps run opposite to the forward
      // encode to give the same layout: events, then generated_at, then unknown bytes.
      override fun encode(writer: ReverseProtoWriter, `value`: EventReportList) {
        writer.writeBytes(value.unknownFields)
        if (value.generated_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 2, value.generated_at)
        EventReport.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.events)
      }

      override fun decode(reader: ProtoReader): EventReportList {
        var events: MutableList<EventReport> = mutableListOf()
        var generated_at: Instant? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // Each tag-1 occurrence appends one element, so entries keep the order in which they
            // appear in the input.
            1 -> events.add(EventReport.ADAPTER.decode(reader))
            // The timestamp read so far is passed in, so a second tag-2 occurrence is combined
            // with the first rather than decoded from scratch.
            2 -> generated_at = decodeMessageOrMerge(ProtoAdapter.INSTANT, reader, generated_at)
            else -> reader.readUnknownField(tag)
          }
        }
        return EventReportList(
          events = events,
          generated_at = generated_at,
          unknownFields = unknownFields
        )
      }

      // Each report is redacted by its own adapter, the timestamp by the Instant adapter, and
      // unknown bytes are dropped because their content cannot be inspected.
      override fun redact(`value`: EventReportList): EventReportList = value.copy(
        events = value.events.redactElements(EventReport.ADAPTER),
        generated_at = value.generated_at?.let(ProtoAdapter.INSTANT::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
