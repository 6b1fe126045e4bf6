/*
 * Defines an immutable protobuf message for an event report: identifiers, start and end instants,
 * two flags, attendance counts, integer money amounts and two lists of EventReportLine rows, plus
 * the raw bytes of any fields it does not recognise. Values come in through the constructor, copy
 * or ADAPTER.decode. They go out through the two encode methods, which write only fields that
 * differ from their proto3 defaults. encodedSize and both encode methods must apply the same
 * skip-if-default tests. The reverse writer must visit the fields in exactly the opposite order,
 * so that both writers produce the same bytes.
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
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

/**
 * The constructor parameters are plain parameters, not properties, and each is assigned to an
 * annotated val below. Their defaults are the proto3 identity values: an empty string, false, 0,
 * null and an empty list. Because every one of these is skipped by the encoder, EventReport() with
 * no arguments encodes to zero bytes.
 */
class EventReport(
  event_id: String = "",
  title: String = "",
  starts_at: java.time.Instant? = null,
  ends_at: java.time.Instant? = null,
  finalized: Boolean = false,
  running: Boolean = false,
  total_registered: Int = 0,
  total_attended: Int = 0,
  members_attended: Int = 0,
  guests_attended: Int = 0,
  unique_patrons: Int = 0,
  tabs_opened: Int = 0,
  revenue_cents: Int = 0,
  bar_revenue_cents: Int = 0,
  bar_cash_cents: Int = 0,
  bar_card_cents: Int = 0,
  registration_revenue_cents: Int = 0,
  cost_total_cents: Int = 0,
  net_cents: Int = 0,
  discount_cents: Int = 0,
  items_sold: Int = 0,
  club_tip_cents: Int = 0,
  staff_tip_cents: Int = 0,
  shortfall_cents: Int = 0,
  bar_transfer_cents: Int = 0,
  top_items: List<EventReportLine> = emptyList(),
  by_category: List<EventReportLine> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<EventReport, Nothing>(ADAPTER, unknownFields) {
  /**
   * This is tag 1 with OMIT_IDENTITY. The empty string counts as unset and is never written, so an
   * explicit "" and a missing field decode to the same report.
   */
  @field:WireField(
    tag = 1,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    jsonName = "eventId",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 0,
  )
  val event_id: String = event_id

  /**
   * There is no jsonName because the name has no underscore, so its JSON spelling would be the
   * same as the field name.
   */
  @field:WireField(
    tag = 2,
    adapter = "com.squareup.wire.ProtoAdapter#STRING",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 1,
  )
  val title: String = title

  /**
   * The instants default to null rather than to a value. Any non-null Instant is written,
   * including the epoch, so only null means absent on the wire.
   */
  @field:WireField(
    tag = 3,
    adapter = "com.squareup.wire.ProtoAdapter#INSTANT",
    jsonName = "startsAt",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 2,
  )
  val starts_at: java.time.Instant? = starts_at

  @field:WireField(
    tag = 4,
    adapter = "com.squareup.wire.ProtoAdapter#INSTANT",
    jsonName = "endsAt",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 3,
  )
  val ends_at: java.time.Instant? = ends_at

  /**
   * For booleans the identity value is false, so only true is ever sent for tags 5 and 6. A false
   * flag and a missing flag cannot be told apart after decoding.
   */
  @field:WireField(
    tag = 5,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 4,
  )
  val finalized: Boolean = finalized

  @field:WireField(
    tag = 6,
    adapter = "com.squareup.wire.ProtoAdapter#BOOL",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 5,
  )
  val running: Boolean = running

  /**
   * The tags jump from 6 to 10 here, and later to 20 and 40. schemaIndex keeps counting 0 to 26
   * without gaps, so it gives the declaration position, not the wire tag.
   */
  @field:WireField(
    tag = 10,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "totalRegistered",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 6,
  )
  val total_registered: Int = total_registered

  @field:WireField(
    tag = 11,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "totalAttended",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 7,
  )
  val total_attended: Int = total_attended

  @field:WireField(
    tag = 12,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "membersAttended",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 8,
  )
  /**
   * Nothing in this class checks that members_attended plus guests_attended equals total_attended.
   * Each count is stored and sent exactly as supplied.
   */
  val members_attended: Int = members_attended

  @field:WireField(
    tag = 13,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "guestsAttended",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 9,
  )
  val guests_attended: Int = guests_attended

  @field:WireField(
    tag = 14,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "uniquePatrons",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 10,
  )
  val unique_patrons: Int = unique_patrons

  @field:WireField(
    tag = 15,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "tabsOpened",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 11,
  )
  val tabs_opened: Int = tabs_opened

  /**
   * The money amounts are signed Int, which caps them at 2147483647. Negative values are allowed
   * by the type, and under INT32 they cost a 10-byte varint on the wire.
   */
  @field:WireField(
    tag = 20,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "revenueCents",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 12,
  )
  val revenue_cents: Int = revenue_cents

  @field:WireField(
    tag = 21,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "barRevenueCents",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 13,
  )
  val bar_revenue_cents: Int = bar_revenue_cents

  /**
   * The class does not check bar_cash_cents plus bar_card_cents against bar_revenue_cents.
   * Likewise, it does not derive net_cents from the revenue and cost fields; they are independent
   * stored values.
   */
  @field:WireField(
    tag = 22,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "barCashCents",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 14,
  )
  val bar_cash_cents: Int = bar_cash_cents

  @field:WireField(
    tag = 23,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "barCardCents",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 15,
  )
  val bar_card_cents: Int = bar_card_cents

  @field:WireField(
    tag = 24,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "registrationRevenueCents",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 16,
  )
  val registration_revenue_cents: Int = registration_revenue_cents

  @field:WireField(
    tag = 25,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "costTotalCents",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 17,
  )
  val cost_total_cents: Int = cost_total_cents

  @field:WireField(
    tag = 26,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "netCents",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 18,
  )
  val net_cents: Int = net_cents

  @field:WireField(
    tag = 27,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "discountCents",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 19,
  )
  val discount_cents: Int = discount_cents

  @field:WireField(
    tag = 28,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "itemsSold",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 20,
  )
  val items_sold: Int = items_sold

  @field:WireField(
    tag = 29,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "clubTipCents",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 21,
  )
  val club_tip_cents: Int = club_tip_cents

  @field:WireField(
    tag = 30,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "staffTipCents",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 22,
  )
  val staff_tip_cents: Int = staff_tip_cents

  @field:WireField(
    tag = 31,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "shortfallCents",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 23,
  )
  val shortfall_cents: Int = shortfall_cents

  @field:WireField(
    tag = 32,
    adapter = "com.squareup.wire.ProtoAdapter#INT32",
    jsonName = "barTransferCents",
    label = WireField.Label.OMIT_IDENTITY,
    schemaIndex = 24,
  )
  val bar_transfer_cents: Int = bar_transfer_cents

  /**
   * This is a repeated message field. Each element becomes its own tag-40 record, and an empty
   * list writes nothing. The property holds the result of immutableCopyOf, which is given the
   * field name along with the list, and it is exposed as a read-only List.
   */
  @field:WireField(
    tag = 40,
    adapter = "app.caltetor.proto.v1.stwrd.EventReportLine#ADAPTER",
    jsonName = "topItems",
    label = WireField.Label.REPEATED,
    schemaIndex = 25,
  )
  val top_items: List<EventReportLine> = immutableCopyOf("top_items", top_items)

  /**
   * Decoding appends records in the order they arrive on the wire. As a result, element order
   * survives an encode-then-decode round trip for both lists.
   */
  @field:WireField(
    tag = 41,
    adapter = "app.caltetor.proto.v1.stwrd.EventReportLine#ADAPTER",
    jsonName = "byCategory",
    label = WireField.Label.REPEATED,
    schemaIndex = 26,
  )
  val by_category: List<EventReportLine> = immutableCopyOf("by_category", by_category)

  @Deprecated(
    message = "Shouldn't be used in Kotlin",
    level = DeprecationLevel.HIDDEN,
  )
  /**
   * Always throws AssertionError. The HIDDEN deprecation keeps this method out of sight for Kotlin
   * callers, so copy is the way to derive a changed report.
   */
  override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  /**
   * Checks reference identity first, then the type, then the unknown bytes, then each field in
   * declaration order. It returns false at the first difference. Lists compare element by element
   * through EventReportLine.equals, and Instants compare by value.
   */
  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is EventReport) return false
    // The unknown bytes take part in the comparison. Two reports with identical known fields but
    // different unrecognised data are therefore not equal.
    if (unknownFields != other.unknownFields) return false
    if (event_id != other.event_id) return false
    if (title != other.title) return false
    if (starts_at != other.starts_at) return false
    if (ends_at != other.ends_at) return false
    if (finalized != other.finalized) return false
    if (running != other.running) return false
    if (total_registered != other.total_registered) return false
    if (total_attended != other.total_attended) return false
    if (members_attended != other.members_attended) return false
    if (guests_attended != other.guests_attended) return false
    if (unique_patrons != other.unique_patrons) return false
    if (tabs_opened != other.tabs_opened) return false
    if (revenue_cents != other.revenue_cents) return false
    if (bar_revenue_cents != other.bar_revenue_cents) return false
    if (bar_cash_cents != other.bar_cash_cents) return false
    if (bar_card_cents != other.bar_card_cents) return false
    if (registration_revenue_cents != other.registration_revenue_cents) return false
    if (cost_total_cents != other.cost_total_cents) return false
    if (net_cents != other.net_cents) return false
    if (discount_cents != other.discount_cents) return false
    if (items_sold != other.items_sold) return false
    if (club_tip_cents != other.club_tip_cents) return false
    if (staff_tip_cents != other.staff_tip_cents) return false
    if (shortfall_cents != other.shortfall_cents) return false
    if (bar_transfer_cents != other.bar_transfer_cents) return false
    if (top_items != other.top_items) return false
    if (by_category != other.by_category) return false
    return true
  }

  /**
   * Uses the hashCode field inherited from Message as a cache, with 0 meaning not yet computed.
   * The cached value stays valid because every property is a val.
   */
  public override fun hashCode(): Int {
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      // Each step multiplies the running value by 37 and adds the next field's hash, so field
      // order matters. For example, if unknownFields hashes to 0, event_id to 5 and title to 3,
      // the result goes from 0 to 5, then to 5*37 + 3 = 188. Overflow simply wraps around.
      result = result * 37 + event_id.hashCode()
      result = result * 37 + title.hashCode()
      // A null Instant contributes 0, so an absent start or end time hashes the same way on every
      // call.
      result = result * 37 + (starts_at?.hashCode() ?: 0)
      result = result * 37 + (ends_at?.hashCode() ?: 0)
      result = result * 37 + finalized.hashCode()
      result = result * 37 + running.hashCode()
      result = result * 37 + total_registered.hashCode()
      result = result * 37 + total_attended.hashCode()
      result = result * 37 + members_attended.hashCode()
      result = result * 37 + guests_attended.hashCode()
      result = result * 37 + unique_patrons.hashCode()
      result = result * 37 + tabs_opened.hashCode()
      result = result * 37 + revenue_cents.hashCode()
      result = result * 37 + bar_revenue_cents.hashCode()
      result = result * 37 + bar_cash_cents.hashCode()
      result = result * 37 + bar_card_cents.hashCode()
      result = result * 37 + registration_revenue_cents.hashCode()
      result = result * 37 + cost_total_cents.hashCode()
      result = result * 37 + net_cents.hashCode()
      result = result * 37 + discount_cents.hashCode()
      result = result * 37 + items_sold.hashCode()
      result = result * 37 + club_tip_cents.hashCode()
      result = result * 37 + staff_tip_cents.hashCode()
      result = result * 37 + shortfall_cents.hashCode()
      result = result * 37 + bar_transfer_cents.hashCode()
      result = result * 37 + top_items.hashCode()
      result = result * 37 + by_category.hashCode()
      // The field is written only once the full sum is ready, so a caller never observes a partial
      // value. If the sum is itself 0, nothing is cached, and every call recomputes it and returns
      // 0.
      hashCode = result
    }
    return result
  }

  /**
   * Builds a list of name=value strings and joins them with ", " inside EventReport{...}. For
   * example, part of the output might read "finalized=false, running=true, total_registered=40".
   * The unknown bytes are never printed.
   */
  public override fun toString(): String {
    val result = mutableListOf<String>()
    // Both strings pass through sanitize before printing, and they appear even when empty.
    result += """event_id=${sanitize(event_id)}"""
    result += """title=${sanitize(title)}"""
    // Null instants are left out entirely rather than printed as null. Every Int and Boolean is
    // printed, even at its default.
    if (starts_at != null) result += """starts_at=$starts_at"""
    if (ends_at != null) result += """ends_at=$ends_at"""
    result += """finalized=$finalized"""
    result += """running=$running"""
    result += """total_registered=$total_registered"""
    result += """total_attended=$total_attended"""
    result += """members_attended=$members_attended"""
    result += """guests_attended=$guests_attended"""
    result += """unique_patrons=$unique_patrons"""
    result += """tabs_opened=$tabs_opened"""
    result += """revenue_cents=$revenue_cents"""
    result += """bar_revenue_cents=$bar_revenue_cents"""
    result += """bar_cash_cents=$bar_cash_cents"""
    result += """bar_card_cents=$bar_card_cents"""
    result += """registration_revenue_cents=$registration_revenue_cents"""
    result += """cost_total_cents=$cost_total_cents"""
    result += """net_cents=$net_cents"""
    result += """discount_cents=$discount_cents"""
    result += """items_sold=$items_sold"""
    result += """club_tip_cents=$club_tip_cents"""
    result += """staff_tip_cents=$staff_tip_cents"""
    result += """shortfall_cents=$shortfall_cents"""
    result += """bar_transfer_cents=$bar_transfer_cents"""
    // Lists appear only when non-empty. Each list prints through Kotlin's List.toString, with
    // every EventReportLine rendered by its own toString inside brackets.
    if (top_items.isNotEmpty()) result += """top_items=$top_items"""
    if (by_category.isNotEmpty()) result += """by_category=$by_category"""
    return result.joinToString(prefix = "EventReport{", separator = ", ", postfix = "}")
  }

  /**
   * Every parameter defaults to the current value, so copy(running = false) changes only that one
   * field. The result is built by the primary constructor, so the lists pass through
   * immutableCopyOf again, just as they do for a new report.
   */
  public fun copy(
    event_id: String = this.event_id,
    title: String = this.title,
    starts_at: java.time.Instant? = this.starts_at,
    ends_at: java.time.Instant? = this.ends_at,
    finalized: Boolean = this.finalized,
    running: Boolean = this.running,
    total_registered: Int = this.total_registered,
    total_attended: Int = this.total_attended,
    members_attended: Int = this.members_attended,
    guests_attended: Int = this.guests_attended,
    unique_patrons: Int = this.unique_patrons,
    tabs_opened: Int = this.tabs_opened,
    revenue_cents: Int = this.revenue_cents,
    bar_revenue_cents: Int = this.bar_revenue_cents,
    bar_cash_cents: Int = this.bar_cash_cents,
    bar_card_cents: Int = this.bar_card_cents,
    registration_revenue_cents: Int = this.registration_revenue_cents,
    cost_total_cents: Int = this.cost_total_cents,
    net_cents: Int = this.net_cents,
    discount_cents: Int = this.discount_cents,
    items_sold: Int = this.items_sold,
    club_tip_cents: Int = this.club_tip_cents,
    staff_tip_cents: Int = this.staff_tip_cents,
    shortfall_cents: Int = this.shortfall_cents,
    bar_transfer_cents: Int = this.bar_transfer_cents,
    top_items: List<EventReportLine> = this.top_items,
    by_category: List<EventReportLine> = this.by_category,
    unknownFields: ByteString = this.unknownFields,
  ): EventReport = EventReport(event_id, title, starts_at, ends_at, finalized, running,
      total_registered, total_attended, members_attended, guests_attended, unique_patrons,
      tabs_opened, revenue_cents, bar_revenue_cents, bar_cash_cents, bar_card_cents,
      registration_revenue_cents, cost_total_cents, net_cents, discount_cents, items_sold,
      club_tip_cents, staff_tip_cents, shortfall_cents, bar_transfer_cents, top_items, by_category,
      unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<EventReport> = object : ProtoAdapter<EventReport>(
      FieldEncoding.LENGTH_DELIMITED, 
      EventReport::class, 
      "type.googleapis.com/caltetor.v1.stwrd.EventReport", 
      PROTO_3, 
      null, 
      "caltetor/v1/stwrd/reports.proto"
    ) {
      // Returns the number of bytes encode will write. This is the size of the unknown bytes,
      // plus, for each field that differs from its default, the tag key, any length prefix and the
      // value. Its conditions must match encode's exactly, or anything framed with this size would
      // be wrong. For example, event_id "abc" costs 1 key byte + 1 length byte + 3 content bytes =
      // 5.
      public override fun encodedSize(`value`: EventReport): Int {
        var size = value.unknownFields.size
        if (value.event_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.event_id)
        if (value.title != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.title)
        if (value.starts_at != null) size += ProtoAdapter.INSTANT.encodedSizeWithTag(3,
            value.starts_at)
        if (value.ends_at != null) size += ProtoAdapter.INSTANT.encodedSizeWithTag(4, value.ends_at)
        if (value.finalized != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(5,
            value.finalized)
        if (value.running != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(6, value.running)
        if (value.total_registered != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(10,
            value.total_registered)
        if (value.total_attended != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(11,
            value.total_attended)
        if (value.members_attended != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(12,
            value.members_attended)
        if (value.guests_attended != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(13,
            value.guests_attended)
        if (value.unique_patrons != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(14,
            value.unique_patrons)
        if (value.tabs_opened != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(15,
            value.tabs_opened)
        // Tags 16 and above need a two-byte key: tag 20 gives key 20*8 = 160, which is over 127.
        // So revenue_cents = 100 costs 2 + 1 = 3 bytes, while tabs_opened = 100 at tag 15 (key
        // 120) costs 1 + 1 = 2.
        if (value.revenue_cents != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(20,
            value.revenue_cents)
        if (value.bar_revenue_cents != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(21,
            value.bar_revenue_cents)
        if (value.bar_cash_cents != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(22,
            value.bar_cash_cents)
        if (value.bar_card_cents != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(23,
            value.bar_card_cents)
        if (value.registration_revenue_cents != 0) size +=
            ProtoAdapter.INT32.encodedSizeWithTag(24, value.registration_revenue_cents)
        if (value.cost_total_cents != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(25,
            value.cost_total_cents)
        // A negative amount is sign-extended to a 10-byte varint. For example, net_cents = -500
        // costs 2 key bytes + 10 value bytes = 12 bytes.
        if (value.net_cents != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(26, value.net_cents)
        if (value.discount_cents != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(27,
            value.discount_cents)
        if (value.items_sold != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(28,
            value.items_sold)
        if (value.club_tip_cents != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(29,
            value.club_tip_cents)
        if (value.staff_tip_cents != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(30,
            value.staff_tip_cents)
        if (value.shortfall_cents != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(31,
            value.shortfall_cents)
        if (value.bar_transfer_cents != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(32,
            value.bar_transfer_cents)
        // The repeated fields are added unconditionally, because an empty list adds 0. Each
        // element adds a two-byte key (40*8 + 2 = 322), a length prefix and the size of its
        // EventReportLine.
        size += EventReportLine.ADAPTER.asRepeated().encodedSizeWithTag(40, value.top_items)
        size += EventReportLine.ADAPTER.asRepeated().encodedSizeWithTag(41, value.by_category)
        return size
      }

      // Writes the fields in ascending tag order, each behind the same default test used in
      // encodedSize. The unknown bytes go last, so re-encoding a decoded report keeps unrecognised
      // data but moves it after all known fields.
      public override fun encode(writer: ProtoWriter, `value`: EventReport) {
        if (value.event_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.event_id)
        if (value.title != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.title)
        // A null instant is skipped, and a non-null one is written as a nested value under its
        // tag.
        if (value.starts_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 3, value.starts_at)
        if (value.ends_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 4, value.ends_at)
        if (value.finalized != false) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.finalized)
        if (value.running != false) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.running)
        if (value.total_registered != 0) ProtoAdapter.INT32.encodeWithTag(writer, 10,
            value.total_registered)
        if (value.total_attended != 0) ProtoAdapter.INT32.encodeWithTag(writer, 11,
            value.total_attended)
        if (value.members_attended != 0) ProtoAdapter.INT32.encodeWithTag(writer, 12,
            value.members_attended)
        if (value.guests_attended != 0) ProtoAdapter.INT32.encodeWithTag(writer, 13,
            value.guests_attended)
        if (value.unique_patrons != 0) ProtoAdapter.INT32.encodeWithTag(writer, 14,
            value.unique_patrons)
        if (value.tabs_opened != 0) ProtoAdapter.INT32.encodeWithTag(writer, 15, value.tabs_opened)
        if (value.revenue_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 20,
            value.revenue_cents)
        if (value.bar_revenue_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 21,
            value.bar_revenue_cents)
        if (value.bar_cash_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 22,
            value.bar_cash_cents)
        if (value.bar_card_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 23,
            value.bar_card_cents)
        if (value.registration_revenue_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 24,
            value.registration_revenue_cents)
        if (value.cost_total_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 25,
            value.cost_total_cents)
        if (value.net_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 26, value.net_cents)
        if (value.discount_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 27,
            value.discount_cents)
        if (value.items_sold != 0) ProtoAdapter.INT32.encodeWithTag(writer, 28, value.items_sold)
        if (value.club_tip_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 29,
            value.club_tip_cents)
        if (value.staff_tip_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 30,
            value.staff_tip_cents)
        if (value.shortfall_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 31,
            value.shortfall_cents)
        if (value.bar_transfer_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 32,
            value.bar_transfer_cents)
        // The repeated lists are written without a guard, because an empty list produces no
        // output.
        EventReportLine.ADAPTER.asRepeated().encodeWithTag(writer, 40, value.top_items)
        EventReportLine.ADAPTER.asRepeated().encodeWithTag(writer, 41, value.by_category)
        writer.writeBytes(value.unknownFields)
      }

      // ReverseProtoWriter fills its buffer from the end, so this method visits the same fields in
      // exactly the opposite order. It writes the unknown bytes first, then tags 41 down to 1, and
      // the final byte sequence equals the forward encode's. Any new field must be placed at the
      // mirrored position here, in the forward encode and in encodedSize.
      public override fun encode(writer: ReverseProtoWriter, `value`: EventReport) {
        writer.writeBytes(value.unknownFields)
        // by_category (41) is written before top_items (40) here because the reversed output
        // places it after them.
        EventReportLine.ADAPTER.asRepeated().encodeWithTag(writer, 41, value.by_category)
        EventReportLine.ADAPTER.asRepeated().encodeWithTag(writer, 40, value.top_items)
        if (value.bar_transfer_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 32,
            value.bar_transfer_cents)
        if (value.shortfall_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 31,
            value.shortfall_cents)
        if (value.staff_tip_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 30,
            value.staff_tip_cents)
        if (value.club_tip_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 29,
            value.club_tip_cents)
        if (value.items_sold != 0) ProtoAdapter.INT32.encodeWithTag(writer, 28, value.items_sold)
        if (value.discount_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 27,
            value.discount_cents)
        if (value.net_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 26, value.net_cents)
        if (value.cost_total_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 25,
            value.cost_total_cents)
        if (value.registration_revenue_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 24,
            value.registration_revenue_cents)
        if (value.bar_card_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 23,
            value.bar_card_cents)
        if (value.bar_cash_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 22,
            value.bar_cash_cents)
        if (value.bar_revenue_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 21,
            value.bar_revenue_cents)
        if (value.revenue_cents != 0) ProtoAdapter.INT32.encodeWithTag(writer, 20,
            value.revenue_cents)
        if (value.tabs_opened != 0) ProtoAdapter.INT32.encodeWithTag(writer, 15, value.tabs_opened)
        if (value.unique_patrons != 0) ProtoAdapter.INT32.encodeWithTag(writer, 14,
            value.unique_patrons)
        if (value.guests_attended != 0) ProtoAdapter.INT32.encodeWithTag(writer, 13,
            value.guests_attended)
        if (value.members_attended != 0) ProtoAdapter.INT32.encodeWithTag(writer, 12,
            value.members_attended)
        if (value.total_attended != 0) ProtoAdapter.INT32.encodeWithTag(writer, 11,
            value.total_attended)
        if (value.total_registered != 0) ProtoAdapter.INT32.encodeWithTag(writer, 10,
            value.total_registered)
        if (value.running != false) ProtoAdapter.BOOL.encodeWithTag(writer, 6, value.running)
        if (value.finalized != false) ProtoAdapter.BOOL.encodeWithTag(writer, 5, value.finalized)
        if (value.ends_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 4, value.ends_at)
        if (value.starts_at != null) ProtoAdapter.INSTANT.encodeWithTag(writer, 3, value.starts_at)
        if (value.title != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.title)
        // Tag 1 is written last in this method, so it ends up first in the output, matching the
        // forward encoder.
        if (value.event_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.event_id)
      }

      // Starts every local at its default, then assigns or appends as forEachTag walks each tag on
      // the wire. Fields absent from the input keep their defaults. A zero sent explicitly
      // therefore yields the same report as a zero left out.
      public override fun decode(reader: ProtoReader): EventReport {
        var event_id: String = ""
        var title: String = ""
        var starts_at: java.time.Instant? = null
        var ends_at: java.time.Instant? = null
        var finalized: Boolean = false
        var running: Boolean = false
        var total_registered: Int = 0
        var total_attended: Int = 0
        var members_attended: Int = 0
        var guests_attended: Int = 0
        var unique_patrons: Int = 0
        var tabs_opened: Int = 0
        var revenue_cents: Int = 0
        var bar_revenue_cents: Int = 0
        var bar_cash_cents: Int = 0
        var bar_card_cents: Int = 0
        var registration_revenue_cents: Int = 0
        var cost_total_cents: Int = 0
        var net_cents: Int = 0
        var discount_cents: Int = 0
        var items_sold: Int = 0
        var club_tip_cents: Int = 0
        var staff_tip_cents: Int = 0
        var shortfall_cents: Int = 0
        var bar_transfer_cents: Int = 0
        val top_items: MutableList<EventReportLine> = mutableListOf()
        val by_category: MutableList<EventReportLine> = mutableListOf()
        // forEachTag returns the bytes collected from tags sent to readUnknownField, and these
        // become the report's unknownFields. This way, tags from newer senders are carried along
        // rather than lost.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> event_id = ProtoAdapter.STRING.decode(reader)
            2 -> title = ProtoAdapter.STRING.decode(reader)
            // The instant tags pass the value decoded so far into decodeMessageOrMerge, so a
            // second tag-3 record is handled against the first rather than read in isolation.
            3 -> starts_at = decodeMessageOrMerge(ProtoAdapter.INSTANT, reader, starts_at)
            4 -> ends_at = decodeMessageOrMerge(ProtoAdapter.INSTANT, reader, ends_at)
            5 -> finalized = ProtoAdapter.BOOL.decode(reader)
            6 -> running = ProtoAdapter.BOOL.decode(reader)
            // A scalar tag seen twice keeps the later value. For example, tag 11 sent as 5 and
            // then as 7 decodes to total_attended = 7.
            10 -> total_registered = ProtoAdapter.INT32.decode(reader)
            11 -> total_attended = ProtoAdapter.INT32.decode(reader)
            12 -> members_attended = ProtoAdapter.INT32.decode(reader)
            13 -> guests_attended = ProtoAdapter.INT32.decode(reader)
            14 -> unique_patrons = ProtoAdapter.INT32.decode(reader)
            15 -> tabs_opened = ProtoAdapter.INT32.decode(reader)
            20 -> revenue_cents = ProtoAdapter.INT32.decode(reader)
            21 -> bar_revenue_cents = ProtoAdapter.INT32.decode(reader)
            22 -> bar_cash_cents = ProtoAdapter.INT32.decode(reader)
            23 -> bar_card_cents = ProtoAdapter.INT32.decode(reader)
            24 -> registration_revenue_cents = ProtoAdapter.INT32.decode(reader)
            25 -> cost_total_cents = ProtoAdapter.INT32.decode(reader)
            26 -> net_cents = ProtoAdapter.INT32.decode(reader)
            27 -> discount_cents = ProtoAdapter.INT32.decode(reader)
            28 -> items_sold = ProtoAdapter.INT32.decode(reader)
            29 -> club_tip_cents = ProtoAdapter.INT32.decode(reader)
            30 -> staff_tip_cents = ProtoAdapter.INT32.decode(reader)
            31 -> shortfall_cents = ProtoAdapter.INT32.decode(reader)
            32 -> bar_transfer_cents = ProtoAdapter.INT32.decode(reader)
            // Each tag-40 record appends one line. Records for tags 40 and 41 may interleave
            // freely, and each list keeps its own wire order.
            40 -> top_items.add(EventReportLine.ADAPTER.decode(reader))
            41 -> by_category.add(EventReportLine.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        // The report is built through the primary constructor, so the mutable lists filled here
        // pass through immutableCopyOf like any other caller's input.
        return EventReport(
          event_id = event_id,
          title = title,
          starts_at = starts_at,
          ends_at = ends_at,
          finalized = finalized,
          running = running,
          total_registered = total_registered,
          total_attended = total_attended,
          members_attended = members_attended,
          guests_attended = guests_attended,
          unique_patrons = unique_patrons,
          tabs_opened = tabs_opened,
          revenue_cents = revenue_cents,
          bar_revenue_cents = bar_revenue_cents,
          bar_cash_cents = bar_cash_cents,
          bar_card_cents = bar_card_cents,
          registration_revenue_cents = registration_revenue_cents,
          cost_total_cents = cost_total_cents,
          net_cents = net_cents,
          discount_cents = discount_cents,
          items_sold = items_sold,
          club_tip_cents = club_tip_cents,
          staff_tip_cents = staff_tip_cents,
          shortfall_cents = shortfall_cents,
          bar_transfer_cents = bar_transfer_cents,
          top_items = top_items,
          by_category = by_category,
          unknownFields = unknownFields
        )
      }

      // Returns a copy in which both instants and every line in the two lists are passed through
      // their adapters' redact, and the unknown bytes are dropped. Null instants stay null through
      // the safe call. The strings, flags, counts and amounts are kept unchanged, since no field
      // here is marked for redaction.
      public override fun redact(`value`: EventReport): EventReport = value.copy(
        starts_at = value.starts_at?.let(ProtoAdapter.INSTANT::redact),
        ends_at = value.ends_at?.let(ProtoAdapter.INSTANT::redact),
        top_items = value.top_items.redactElements(EventReportLine.ADAPTER),
        by_category = value.by_category.redactElements(EventReportLine.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }

    // This is a fixed version number for Java serialization of the message. Changing it makes
    // streams written with the old value fail to deserialize.
    private const val serialVersionUID: Long = 0L
  }
}
