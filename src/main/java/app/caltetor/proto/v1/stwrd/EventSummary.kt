/*
 * Models a proto3 message summarising one event (id, title, location, start and end timestamps and
 * an unsigned count), with a ProtoAdapter that sizes, writes, reads and redacts it. Fields left at
 * their default are neither counted nor written: empty string, zero or null. A missing field
 * decodes back to that same default, so a default and an absent field cannot be told apart.
 * Unrecognised tags are kept as raw bytes and written back after the known fields. encodedSize,
 * both encode overloads and decode must agree on tag numbers and skip conditions.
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
import com.squareup.wire.`internal`.sanitize
import okio.ByteString
import java.time.Instant

/**
 * open_tab_count travels as an unsigned 32-bit value but is held in a signed Int, so counts above
 * 2147483647 read back negative; for example, 4294967295 becomes -1.
 */
class EventSummary(
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "eventId",
    schemaIndex = 0,
    label = WireField.Label.OMIT_IDENTITY,
  )
  val event_id: String = "",
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    schemaIndex = 1,
    label = WireField.Label.OMIT_IDENTITY,
  )
  val title: String = "",
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#INSTANT",
    jsonName = "startsAt",
    schemaIndex = 2,
    label = WireField.Label.OMIT_IDENTITY,
  )
  val starts_at: Instant? = null,
  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#UINT32",
    jsonName = "openTabCount",
    schemaIndex = 3,
    label = WireField.Label.OMIT_IDENTITY,
  )
  val open_tab_count: Int = 0,
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#INSTANT",
    jsonName = "endsAt",
    schemaIndex = 4,
    label = WireField.Label.OMIT_IDENTITY,
  )
  val ends_at: Instant? = null,
  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    schemaIndex = 5,
    label = WireField.Label.OMIT_IDENTITY,
  )
  val location: String = "",
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<EventSummary, Nothing>(ADAPTER, unknownFields) {
  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is EventSummary) return false
    // Unknown bytes count toward equality, so summaries with identical known fields but different
    // unrecognised fields are unequal.
    if (unknownFields != other.unknownFields) return false
    if (event_id != other.event_id) return false
    if (title != other.title) return false
    if (starts_at != other.starts_at) return false
    if (open_tab_count != other.open_tab_count) return false
    if (ends_at != other.ends_at) return false
    if (location != other.location) return false
    return true
  }

  override fun hashCode(): Int {
    // super.hashCode caches the result, with 0 meaning not yet computed; a summary whose hash
    // really is 0 is recomputed on each call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + event_id.hashCode()
      result = result * 37 + title.hashCode()
      result = result * 37 + (starts_at?.hashCode() ?: 0)
      result = result * 37 + open_tab_count.hashCode()
      // Kotlin's hashCode on a nullable value gives 0 for null, matching the explicit fallback
      // used for starts_at.
      result = result * 37 + ends_at.hashCode()
      result = result * 37 + location.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    // The three strings and the count are listed even at their defaults, but timestamps only when
    // set; strings pass through sanitize before being embedded.
    val result = mutableListOf<String>()
    result += """event_id=${sanitize(event_id)}"""
    result += """title=${sanitize(title)}"""
    if (starts_at != null) result += """starts_at=$starts_at"""
    result += """open_tab_count=$open_tab_count"""
    if (ends_at != null) result += """ends_at=$ends_at"""
    result += """location=${sanitize(location)}"""
    return result.joinToString(prefix = "EventSummary{", separator = ", ", postfix = "}")
  }

  fun copy(
    event_id: String = this.event_id,
    title: String = this.title,
    starts_at: Instant? = this.starts_at,
    open_tab_count: Int = this.open_tab_count,
    ends_at: Instant? = this.ends_at,
    location: String = this.location,
    unknownFields: ByteString = this.unknownFields,
  ): EventSummary = EventSummary(event_id, title, starts_at, open_tab_count, ends_at, location, unknownFields)

  companion object {
    @JvmField
    val ADAPTER: ProtoAdapter<EventSummary> = object : ProtoAdapter<EventSummary>(
      FieldEncoding.LENGTH_DELIMITED, 
      EventSummary::class, 
      "type.googleapis.com/caltetor.v1.stwrd.EventSummary", 
      PROTO_3, 
      null, 
      "caltetor/v1/stwrd/bar.proto"
    ) {
      override fun encodedSize(`value`: EventSummary): Int {
        var size = value.unknownFields.size
        // Worked size: event_id "ab" adds 4 bytes, one key byte for tag 1, one length byte and two
        // UTF-8 bytes; an empty id adds nothing.
        if (value.event_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.event_id)
        if (value.title != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.title)
        if (value.starts_at != null) size += ProtoAdapter.INSTANT.encodedSizeWithTag(3, value.starts_at)
        // The != 0 test lets negative Ints through, and large unsigned counts are held as
        // negatives, so those are still written.
        if (value.open_tab_count != 0) size += ProtoAdapter.UINT32.encodedSizeWithTag(4, value.open_tab_count)
        if (value.ends_at != null) size += ProtoAdapter.INSTANT.encodedSizeWithTag(5, value.ends_at)
        if (value.location != "") size += ProtoAdapter.STRING.encodedSizeWithTag(6, value.location)
        return size
      }

      // Fields go out in ascending tag order, followed by the unknown bytes.
      override fun encode(writer: ProtoWriter, `value`: EventSummary) {
        if (value.event_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.event_id)
        if (value.title != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.title)
        if (value.starts_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 3, value.starts_at)
        if (value.open_tab_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.open_tab_count)
        if (value.ends_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 5, value.ends_at)
        if (value.location != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.location)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: EventSummary) {
        // The reverse writer fills from the end, so unknown bytes come first here and tags run
        // from 6 down to 1, giving the same layout as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.location != "") ProtoAdapter.STRING.encodeWithTag(writer, 6, value.location)
        if (value.ends_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 5, value.ends_at)
        if (value.open_tab_count != 0) ProtoAdapter.UINT32.encodeWithTag(writer, 4, value.open_tab_count)
        if (value.starts_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 3, value.starts_at)
        if (value.title != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.title)
        if (value.event_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.event_id)
      }

      override fun decode(reader: ProtoReader): EventSummary {
        var event_id: String = ""
        var title: String = ""
        var starts_at: Instant? = null
        var open_tab_count: Int = 0
        var ends_at: Instant? = null
        var location: String = ""
        // forEachTag reads fields until the message ends and returns the unrecognised ones as
        // bytes; if a string or count tag repeats, the last value read wins.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> event_id = ProtoAdapter.STRING.decode(reader)
            2 -> title = ProtoAdapter.STRING.decode(reader)
            // The timestamp read so far is passed in, so a repeated tag-3 occurrence is combined
            // with the earlier one.
            3 -> starts_at = decodeMessageOrMerge(ProtoAdapter.INSTANT, reader, starts_at)
            4 -> open_tab_count = ProtoAdapter.UINT32.decode(reader)
            5 -> ends_at = decodeMessageOrMerge(ProtoAdapter.INSTANT, reader, ends_at)
            6 -> location = ProtoAdapter.STRING.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return EventSummary(
          event_id = event_id,
          title = title,
          starts_at = starts_at,
          open_tab_count = open_tab_count,
          ends_at = ends_at,
          location = location,
          unknownFields = unknownFields
        )
      }

      // Only the two timestamps go through redaction; event_id, title, location and open_tab_count
      // are copied unchanged, and unknown bytes are dropped.
      override fun redact(`value`: EventSummary): EventSummary = value.copy(
        starts_at = value.starts_at?.let(ProtoAdapter.INSTANT::redact),
        ends_at = value.ends_at?.let(ProtoAdapter.INSTANT::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
