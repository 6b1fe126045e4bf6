/*
 * Holds a repeated list of EventSummary messages plus org_name and org_logo, and converts it to
 * and from protobuf bytes through the Wire library. ADAPTER in the companion sizes, encodes,
 * decodes and redacts instances, and decode hands its results back through the constructor.
 * Instances are immutable, so any change goes through copy. Fields equal to their proto3 defaults
 * are not written. Tags the adapter does not know are kept in unknownFields and written back after
 * the known fields.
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
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import kotlin.DeprecationLevel
import kotlin.collections.joinToString
import okio.ByteString

class EventList(
    events: List<EventSummary> = emptyList(),
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "orgName",
        schemaIndex = 1,
    )
    val org_name: String = "",
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#BYTES",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "orgLogo",
        schemaIndex = 2,
    )
    val org_logo: ByteString = ByteString.EMPTY,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<EventList, Nothing>(ADAPTER, unknownFields) {
    @field:WireField(
        tag = 1,
        adapter = "app.caltetor.proto.v1.stwrd.EventSummary#ADAPTER",
        label = WireField.Label.REPEATED,
        schemaIndex = 0,
    )
    /**
     * Keeps an immutable copy, so later changes to the caller's list do not show here.
     */
    val events: List<EventSummary> = immutableCopyOf("events", events)

    @Deprecated(
        message = "Shouldn't be used in Kotlin",
        level = DeprecationLevel.HIDDEN,
    )
    /**
     * Hidden from Kotlin and always throws; derive changed instances with copy instead.
     */
    override fun newBuilder(): Nothing =
        throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    /**
     * Unknown fields count, so lists that differ only in unrecognised bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is EventList) return false
        if (unknownFields != other.unknownFields) return false
        if (events != other.events) return false
        if (org_name != other.org_name) return false
        if (org_logo != other.org_logo) return false
        return true
    }

    /**
     * The hash is cached in the base class field, where 0 means not yet computed, so a sum that
     * happens to be 0 is recomputed on each call.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + events.hashCode()
            result = result * 37 + org_name.hashCode()
            result = result * 37 + org_logo.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * An empty events list is left out, while org_name and org_logo are always printed.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        if (events.isNotEmpty()) result += """events=$events"""
        result += """org_name=${sanitize(org_name)}"""
        result += """org_logo=$org_logo"""
        return result.joinToString(prefix = "EventList{", separator = ", ", postfix = "}")
    }

    /**
     * Goes through the constructor, so a passed list is copied again and the result stays
     * immutable.
     */
    fun copy(
        events: List<EventSummary> = this.events,
        org_name: String = this.org_name,
        org_logo: ByteString = this.org_logo,
        unknownFields: ByteString = this.unknownFields,
    ): EventList = EventList(events, org_name, org_logo, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<EventList> = object : ProtoAdapter<EventList>(
            FieldEncoding.LENGTH_DELIMITED, 
            EventList::class, 
            "type.googleapis.com/caltetor.v1.stwrd.EventList", 
            Syntax.PROTO_3, 
            null, 
            "caltetor/v1/stwrd/bar.proto"
        ) {
            // Must match both encode methods byte for byte. For example, no events, an empty
            // org_name and a 3-byte org_logo give 1 tag byte + 1 length byte + 3 = 5 bytes, plus
            // any unknown fields.
            override fun encodedSize(value: EventList): Int {
                var size = value.unknownFields.size
                size += EventSummary.ADAPTER.asRepeated().encodedSizeWithTag(1, value.events)
                if (value.org_name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.org_name)
                if (value.org_logo != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(3, value.org_logo)
                return size
            }

            override fun encode(writer: ProtoWriter, value: EventList) {
                EventSummary.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.events)
                if (value.org_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.org_name)
                if (value.org_logo != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.org_logo)
                writer.writeBytes(value.unknownFields)
            }

            // A reverse writer fills its buffer from the end, so the steps run opposite to the
            // forward encode and the bytes come out the same.
            override fun encode(writer: ReverseProtoWriter, value: EventList) {
                writer.writeBytes(value.unknownFields)
                if (value.org_logo != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.org_logo)
                if (value.org_name != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.org_name)
                EventSummary.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.events)
            }

            // Starts from defaults so absent fields stay empty. Each tag 1 appends one event in
            // wire order, a repeated tag 2 or 3 keeps its last value, and forEachTag gathers every
            // other tag into unknownFields.
            override fun decode(reader: ProtoReader): EventList {
                var org_name: String = ""
                var org_logo: ByteString = ByteString.EMPTY
                val events = mutableListOf<EventSummary>()
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> events.add(EventSummary.ADAPTER.decode(reader))
                        2 -> org_name = ProtoAdapter.STRING.decode(reader)
                        3 -> org_logo = ProtoAdapter.BYTES.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return EventList(
                    events = events,
                    org_name = org_name,
                    org_logo = org_logo,
                    unknownFields = unknownFields
                )
            }

            // Redacts each event with its own adapter and drops unknown fields; org_name and
            // org_logo pass through unchanged.
            override fun redact(value: EventList): EventList = value.copy(
                events = value.events.redactElements(EventSummary.ADAPTER),
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
