/*
 * Holds name, quantity and revenue_cents and converts them to and from protobuf bytes through the
 * Wire library. ADAPTER in the companion sizes, encodes, decodes and redacts instances, and decode
 * builds its result through the constructor. Zero numbers and an empty name are not written, so
 * they decode back to the same defaults. Tags the adapter does not know are kept in unknownFields
 * and written after the known fields.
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
import com.squareup.wire.internal.sanitize
import kotlin.DeprecationLevel
import kotlin.collections.joinToString
import okio.ByteString

class EventReportLine(
    @field:WireField(
        tag = 1,
        adapter = "com.squareup.wire.ProtoAdapter#STRING",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 0,
    )
    val name: String = "",
    @field:WireField(
        tag = 2,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        schemaIndex = 1,
    )
    val quantity: Int = 0,
    @field:WireField(
        tag = 3,
        adapter = "com.squareup.wire.ProtoAdapter#INT32",
        label = WireField.Label.OMIT_IDENTITY,
        jsonName = "revenueCents",
        schemaIndex = 2,
    )
    val revenue_cents: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<EventReportLine, Nothing>(ADAPTER, unknownFields) {
    @Deprecated(
        message = "Shouldn't be used in Kotlin",
        level = DeprecationLevel.HIDDEN,
    )
    /**
     * Hidden from Kotlin and always throws; use copy for changed values.
     */
    override fun newBuilder(): Nothing =
        throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    /**
     * Unknown fields are compared too, so lines that match in all three fields but carry different
     * unrecognised bytes are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is EventReportLine) return false
        if (unknownFields != other.unknownFields) return false
        if (name != other.name) return false
        if (quantity != other.quantity) return false
        if (revenue_cents != other.revenue_cents) return false
        return true
    }

    /**
     * The hash is cached in the base class field, where 0 means not computed. Fields are folded in
     * with a factor of 37 in the same order that equals checks them.
     */
    override fun hashCode(): Int {
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + name.hashCode()
            result = result * 37 + quantity.hashCode()
            result = result * 37 + revenue_cents.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * All three fields are printed even at their defaults, and sanitize escapes the name before it
     * is joined.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """name=${sanitize(name)}"""
        result += """quantity=$quantity"""
        result += """revenue_cents=$revenue_cents"""
        return result.joinToString(prefix = "EventReportLine{", separator = ", ", postfix = "}")
    }

    /**
     * Unchanged fields default to this instance's values, including unknownFields.
     */
    fun copy(
        name: String = this.name,
        quantity: Int = this.quantity,
        revenue_cents: Int = this.revenue_cents,
        unknownFields: ByteString = this.unknownFields,
    ): EventReportLine = EventReportLine(name, quantity, revenue_cents, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<EventReportLine> = object : ProtoAdapter<EventReportLine>(
            FieldEncoding.LENGTH_DELIMITED, 
            EventReportLine::class, 
            "type.googleapis.com/caltetor.v1.stwrd.EventReportLine", 
            Syntax.PROTO_3, 
            null, 
            "caltetor/v1/stwrd/reports.proto"
        ) {
            // Sums what encode writes. For example, name "Gala" is 1 tag + 1 length + 4 = 6 bytes,
            // quantity 5 is 1 tag + 1 varint = 2, and revenue_cents 1500 needs a 2-byte varint, so
            // 3; the total is 11. A negative INT32 is sign-extended to a 10-byte varint, so
            // revenue_cents -1 alone costs 11 bytes.
            override fun encodedSize(value: EventReportLine): Int {
                var size = value.unknownFields.size
                if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.name)
                if (value.quantity != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.quantity)
                if (value.revenue_cents != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.revenue_cents)
                return size
            }

            // Writes in tag order, skipping proto3 defaults, then appends the unknown bytes.
            override fun encode(writer: ProtoWriter, value: EventReportLine) {
                if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
                if (value.quantity != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.quantity)
                if (value.revenue_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.revenue_cents)
                writer.writeBytes(value.unknownFields)
            }

            // This writer fills from the end, so the order is reversed to produce the same bytes
            // as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: EventReportLine) {
                writer.writeBytes(value.unknownFields)
                if (value.revenue_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.revenue_cents)
                if (value.quantity != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.quantity)
                if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
            }

            // Starts from defaults, so an empty message decodes to name "" and zeros. A field seen
            // twice keeps its last value, and unknown tags are read into unknownFields.
            override fun decode(reader: ProtoReader): EventReportLine {
                var name: String = ""
                var quantity: Int = 0
                var revenue_cents: Int = 0
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> name = ProtoAdapter.STRING.decode(reader)
                        2 -> quantity = ProtoAdapter.INT32.decode(reader)
                        3 -> revenue_cents = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return EventReportLine(
                    name = name,
                    quantity = quantity,
                    revenue_cents = revenue_cents,
                    unknownFields = unknownFields
                )
            }

            // Only unknown fields are dropped; name, quantity and revenue_cents are kept as they
            // are.
            override fun redact(value: EventReportLine): EventReportLine = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        // Fixes the Java serialization version of the class.
        private const val serialVersionUID: Long = 0L
    }
}
