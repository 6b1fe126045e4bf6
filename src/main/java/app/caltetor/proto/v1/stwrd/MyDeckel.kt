/*
 * Defines an immutable proto3 message that holds an optional house tab, three repeated lists
 * (event tabs, running events and catalog items) and an optional timestamp, along with the
 * ProtoAdapter that converts it to and from protobuf bytes. The constructor wraps the three lists
 * as immutable copies, so changing a caller's list later does not change the message. The
 * adapter's decode walks the input tag by tag into local variables and then calls the constructor
 * once. Both encode methods lay out the same bytes, one writing front to back and the other back
 * to front. Equality, hashing and copy all cover the five fields plus the unknown-field bytes.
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
import com.squareup.wire.`internal`.decodeMessageOrMerge
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.`internal`.redactElements
import java.time.Instant
import kotlin.DeprecationLevel
import kotlin.jvm.JvmField
import okio.ByteString

/**
 * Proto3 message for the caltetor.v1.stwrd.MyDeckel type. A null house_tab or generated_at means the
 * field is absent, and an absent repeated field decodes as an empty list. Tags the decoder does
 * not know are kept in unknownFields, so re-encoding keeps them.
 */
class MyDeckel(
  @field:WireField(
    tag = 1,
    adapter = "app.caltetor.proto.v1.stwrd.HouseTab#ADAPTER",
    jsonName = "houseTab",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  val house_tab: HouseTab? = null,
  event_tabs: List<EventDeckel> = emptyList(),
  running: List<RunningEvent> = emptyList(),
  catalog: List<CatalogSaleItem> = emptyList(),
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#INSTANT",
    jsonName = "generatedAt",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4,
  )
  val generated_at: Instant? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<MyDeckel, Nothing>(ADAPTER, unknownFields) {
  /**
   * Repeated tag 2 writes each element as its own tagged entry, and an empty list writes nothing
   * at all.
   */
  @field:WireField(
    tag = 2,
    adapter = "app.caltetor.proto.v1.stwrd.EventDeckel#ADAPTER",
    jsonName = "eventTabs",
    label = WireField.Label.REPEATED,
    schemaIndex = 1,
  )
  /**
   * Stored as an immutable copy of the constructor argument, so a later change to the caller's
   * list does not reach this message.
   */
  val event_tabs: List<EventDeckel> = immutableCopyOf("event_tabs", event_tabs)

  @field:WireField(
    tag = 3,
    adapter = "app.caltetor.proto.v1.stwrd.RunningEvent#ADAPTER",
    label = WireField.Label.REPEATED,
    schemaIndex = 2,
  )
  val running: List<RunningEvent> = immutableCopyOf("running", running)

  @field:WireField(
    tag = 4,
    adapter = "app.caltetor.proto.v1.stwrd.CatalogSaleItem#ADAPTER",
    label = WireField.Label.REPEATED,
    schemaIndex = 3,
  )
  val catalog: List<CatalogSaleItem> = immutableCopyOf("catalog", catalog)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws, and the HIDDEN level stops Kotlin callers from reaching it; change instances
   * through copy instead.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  /**
   * Compares unknownFields first, so two messages decoded from bytes that differ only in
   * unrecognized tags are not equal.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is MyDeckel) return false
    if (unknownFields != other.unknownFields) return false
    if (house_tab != other.house_tab) return false
    if (event_tabs != other.event_tabs) return false
    if (running != other.running) return false
    if (catalog != other.catalog) return false
    if (generated_at != other.generated_at) return false
    return true
  }

  /**
   * Caches the result in the base class's hashCode slot and treats 0 as not yet computed, so a
   * message whose real hash is 0 is recomputed on every call. Example: if unknownFields hashes to
   * 5, with no house tab, three empty lists (hash 1 each) and no timestamp, the steps are 185,
   * 6846, 253303 and 9372212, ending at 346771844. Int overflow wraps silently.
   */
  public override fun hashCode(): Int {
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + (house_tab?.hashCode() ?: 0)
      result = result * 37 + event_tabs.hashCode()
      result = result * 37 + running.hashCode()
      result = result * 37 + catalog.hashCode()
      result = result * 37 + (generated_at?.hashCode() ?: 0)
      super.hashCode = result
    }
    return result
  }

  /**
   * Prints only fields that are set or non-empty, so a default instance prints as MyDeckel{}.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    if (house_tab != null) result += """house_tab=$house_tab"""
    if (event_tabs.isNotEmpty()) result += """event_tabs=$event_tabs"""
    if (running.isNotEmpty()) result += """running=$running"""
    if (catalog.isNotEmpty()) result += """catalog=$catalog"""
    if (generated_at != null) result += """generated_at=$generated_at"""
    return result.joinToString(prefix = "MyDeckel{", separator = ", ", postfix = "}")
  }

  /**
   * Every argument defaults to the current value, so copy(generated_at = null) changes only the
   * timestamp, and the lists are wrapped as immutable again.
   */
  public fun copy(
    house_tab: HouseTab? = this.house_tab,
    event_tabs: List<EventDeckel> = this.event_tabs,
    running: List<RunningEvent> = this.running,
    catalog: List<CatalogSaleItem> = this.catalog,
    generated_at: Instant? = this.generated_at,
    unknownFields: ByteString = this.unknownFields,
  ): MyDeckel = MyDeckel(house_tab, event_tabs, running, catalog, generated_at, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<MyDeckel> = object : ProtoAdapter<MyDeckel>(
      FieldEncoding.LENGTH_DELIMITED, 
      MyDeckel::class, 
      "type.googleapis.com/caltetor.v1.stwrd.MyDeckel", 
      Syntax.PROTO_3, 
      null, 
      "caltetor/v1/stwrd/house_bar.proto"
    ) {
      // Each null single field or empty list adds 0 here, so a default message measures 0 bytes.
      // This total has to match what encode writes.
      public override fun encodedSize(`value`: MyDeckel): Int {
        var size = value.unknownFields.size
        size += HouseTab.ADAPTER.encodedSizeWithTag(1, value.house_tab)
        size += EventDeckel.ADAPTER.asRepeated().encodedSizeWithTag(2, value.event_tabs)
        size += RunningEvent.ADAPTER.asRepeated().encodedSizeWithTag(3, value.running)
        size += CatalogSaleItem.ADAPTER.asRepeated().encodedSizeWithTag(4, value.catalog)
        size += ProtoAdapter.INSTANT.encodedSizeWithTag(5, value.generated_at)
        return size
      }

      // Writes fields in tag order and appends the kept unknown bytes last; null or empty fields
      // write nothing.
      public override fun encode(writer: ProtoWriter, `value`: MyDeckel) {
        HouseTab.ADAPTER.encodeWithTag(writer, 1, value.house_tab)
        EventDeckel.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.event_tabs)
        RunningEvent.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.running)
        CatalogSaleItem.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.catalog)
        ProtoAdapter.INSTANT.encodeWithTag(writer, 5, value.generated_at)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter builds its output from the end, so the steps run in the reverse order
      // of the forward encode to give the same byte layout.
      public override fun encode(writer: ReverseProtoWriter, `value`: MyDeckel) {
        writer.writeBytes(value.unknownFields)
        ProtoAdapter.INSTANT.encodeWithTag(writer, 5, value.generated_at)
        CatalogSaleItem.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.catalog)
        RunningEvent.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.running)
        EventDeckel.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.event_tabs)
        HouseTab.ADAPTER.encodeWithTag(writer, 1, value.house_tab)
      }

      // Fields missing from the input keep their null or empty starting values.
      public override fun decode(reader: ProtoReader): MyDeckel {
        var house_tab: HouseTab? = null
        val event_tabs = mutableListOf<EventDeckel>()
        val running = mutableListOf<RunningEvent>()
        val catalog = mutableListOf<CatalogSaleItem>()
        var generated_at: Instant? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // If tag 1 appears more than once, decodeMessageOrMerge merges the new occurrence into
            // the value decoded so far instead of replacing it.
            1 -> house_tab = decodeMessageOrMerge(HouseTab.ADAPTER, reader, house_tab)
            // Each occurrence of a repeated tag decodes one element and appends it, so input order
            // is kept.
            2 -> event_tabs.add(EventDeckel.ADAPTER.decode(reader))
            3 -> running.add(RunningEvent.ADAPTER.decode(reader))
            4 -> catalog.add(CatalogSaleItem.ADAPTER.decode(reader))
            5 -> generated_at = decodeMessageOrMerge(ProtoAdapter.INSTANT, reader, generated_at)
            else -> reader.readUnknownField(tag)
          }
        }
        return MyDeckel(
          house_tab = house_tab,
          event_tabs = event_tabs,
          running = running,
          catalog = catalog,
          generated_at = generated_at,
          unknownFields = unknownFields
        )
      }

      // Redacts the nested message and each list element through their own adapters, leaves null
      // fields null and drops the unknown bytes.
      public override fun redact(`value`: MyDeckel): MyDeckel = value.copy(
        house_tab = value.house_tab?.let(HouseTab.ADAPTER::redact),
        event_tabs = value.event_tabs.redactElements(EventDeckel.ADAPTER),
        running = value.running.redactElements(RunningEvent.ADAPTER),
        catalog = value.catalog.redactElements(CatalogSaleItem.ADAPTER),
        generated_at = value.generated_at?.let { ProtoAdapter.INSTANT.redact(it) },
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
