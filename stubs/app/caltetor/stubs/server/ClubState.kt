// A stand-in for the club server that the app talks to, for tests and local starts: the club's
// state (loaded from stubs/server-data.json), what each command does to it, and the messages built from it.
package app.caltetor.stubs.server

import app.caltetor.proto.v1.stwrd.*
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.time.Instant
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlinx.serialization.json.*
import okio.ByteString
import okio.ByteString.Companion.toByteString

class Refusal(val code: String) : Exception(code)

private fun refuse(code: String): Nothing = throw Refusal(code)
private fun now() = System.currentTimeMillis()
private fun instant(ms: Long) = Instant.ofEpochMilli(ms)
private val random = SecureRandom()
private fun randomBytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }
private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
private fun norm(name: String) = name.trim().lowercase().replace(Regex("\\s+"), " ")

class Member(val id: String, val name: String)
class Staff(val userId: String, val name: String, val pin: String, val admin: Boolean, val external: Boolean, val pinHash: ByteArray)
class Device(val id: String, val token: String, val key: ByteArray) {
    var eventId: String? = null; var revoked = false; var pinFailures = 0; var pinLocked = false; var pinResetAt: Instant? = null
}
class Stock(val id: String, var name: String, val unit: String, val brand: String, val kind: String, val packMilli: Long, val deposit: Int, val lowMilli: Long) {
    var stock = 0L; var active = true
    val codes = mutableListOf<ItemCode>()
    val prices = sortedMapOf<Long, Int>() // valid from (epoch ms) -> cents
    fun price(at: Long = now()) = prices.headMap(at + 1).values.lastOrNull() ?: 0
}
class Category(val id: String, var name: String, var youth: Boolean, val sort: Int)
class Link(val id: String, val itemId: String, val label: String, val milli: Long)
/** A catalog item (category = category id) or an event menu item (category = category name). */
class SaleItem(val id: String, var name: String, var price: Int, var guestPrice: Int, var category: String, var active: Boolean, val sort: Int, val source: String = "") {
    val links = mutableListOf<Link>()
}
class Line(val id: String, val saleItemId: String, val name: String, val memberPrice: Int, val guestPrice: Int, var qty: Int, val youth: Boolean, val category: String, val itemId: String, val milli: Long) {
    var price = memberPrice
}
class BarTab(val id: String, val userId: String, val name: String) {
    var open = true; var youth = false; var memberPriced = userId.isNotEmpty(); var tipApplied = true
    var paid = 0; var method = ""; var tipTo = ""
    val lines = mutableListOf<Line>()
    fun total() = lines.sumOf { it.price.toLong() * it.qty }.toInt()
    fun discount(percent: Int) = if (youth && percent > 0) lines.filter { it.youth }.sumOf { it.price.toLong() * it.qty }.toInt() * percent / 100 else 0
}
class Cash {
    var opened = false; var opening = 0; var openedBy = ""; var openWitness = ""; var openings = 0
    var counted = false; var countedCents = 0; var note = ""; var countedBy = ""; var countWitness = ""; var counts = 0
}
class Event(val id: String, val title: String, val location: String, val starts: Long, val ends: Long) {
    /** Holds the server's staging tab, where moved lines wait to be moved on. */
    val tabs = mutableListOf(BarTab(CLIPBOARD, "", "Zwischenablage")); val menu = mutableListOf<SaleItem>(); val cash = Cash()
    /** The patrons' tabs. */
    fun patronTabs() = tabs.filter { it.id != CLIPBOARD }

    companion object { const val CLIPBOARD = "clipboard" }
}
class Purchase(val session: PurchaseSession, val response: FinalizePurchaseResponse)

class ClubState(data: JsonObject) {
    private val club = data.obj("club")
    val orgId = club.str("id")
    val orgName = club.str("name")
    private val youthPercent = club.int("youth_discount_percent")
    var autoLock = club.int("auto_lock_seconds")
    private val iterations = club.int("pin_kdf_iterations")
    private val salt = randomBytes(16)

    val setupCodes = data.arr("setup_codes").map { it.jsonPrimitive.content }.toMutableList()
    private val spentCodes = mutableSetOf<String>()
    val members = data.arr("members").map { Member(it.obj.str("id"), it.obj.str("name")) }
    val staff = data.arr("staff").map { s ->
        val o = s.obj; val pin = o.str("pin").uppercase()
        Staff(o.str("user_id"), o.str("name").ifEmpty { members.first { it.id == o.str("user_id") }.name }, pin, o.bool("admin"), o.bool("external"),
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(pin.toCharArray(), salt, iterations, 256)).encoded)
    }
    val devices = java.util.concurrent.CopyOnWriteArrayList<Device>()
    val stock = LinkedHashMap<String, Stock>()
    val categories = LinkedHashMap<String, Category>()
    val catalog = LinkedHashMap<String, SaleItem>()
    val events = LinkedHashMap<String, Event>()
    private val results = HashMap<String, CommandResult>()
    /** Uploaded receipt PDFs by receipt id. */
    val receipts = HashMap<String, ByteArray>()
    val purchases = LinkedHashMap<String, Purchase>()
    private var sortSeq = 0

    init {
        val start = now()
        for (c in data.arr("categories").map { it.obj }) categories[c.str("id")] = Category(c.str("id"), c.str("name"), c.bool("youth"), categories.size + 1)
        for (c in data.arr("catalog").map { it.obj }) catalog[c.str("id")] =
            SaleItem(c.str("id"), c.str("name"), c.int("price"), c.int("guest_price"), c.str("category"), true, ++sortSeq).apply {
                c.arr("products").forEach { p -> links += Link("$id-${p.obj.str("item")}", p.obj.str("item"), p.obj.str("label"), p.obj.long("milli")) }
            }
        for (e in data.arr("events").map { it.obj }) {
            val ev = Event(e.str("id"), e.str("title"), e.str("location"), start + e.long("starts_h") * 3_600_000, start + e.long("ends_h") * 3_600_000)
            events[ev.id] = ev
            seed(ev)
            e["tabs"]?.jsonArray?.forEachIndexed { i, t ->
                val o = t.obj
                val tab = BarTab("${ev.id}-tab-$i", o.str("user"), o.str("patron").ifEmpty { memberName(o.str("user")) })
                ev.tabs += tab
                o.arr("lines").forEachIndexed { j, l -> addItem(ev, tab, "${tab.id}-$j", "${ev.id}-${l.obj.str("item")}", l.obj.int("qty"), "") }
                tab.open = false; tab.paid = o.int("paid"); tab.method = o.str("method"); tab.tipTo = "club"
            }
        }
        // Loaded after the past tabs, so their sales leave the listed stock as it is.
        for (s in data.arr("stock").map { it.obj }) stock[s.str("id")] = Stock(s.str("id"), s.str("name"), s.str("unit"), s.str("brand"),
            s.str("kind"), s.long("pack_milli"), s.int("deposit"), s.long("low_milli")).apply {
            this.stock = s.long("stock_milli"); prices[start - 30 * 86_400_000L] = s.int("price")
            s.arr("codes").forEach { codes += ItemCode(code = it.jsonPrimitive.content, symbology = "EAN_13") }
        }
    }

    fun memberName(id: String): String = members.firstOrNull { it.id == id }?.name ?: staff.firstOrNull { it.userId == id }?.name ?: ""

    // --- devices and PINs -------------------------------------------------------------------

    fun provision(code: String, kind: DeviceKind): Device {
        val c = code.trim().lowercase()
        if (c.isEmpty()) refuse("missing_setup_token")
        if (!Regex("[a-zäöüß]+(-[a-zäöüß]+){5}").matches(c)) refuse("malformed_setup_code")
        if (kind == DeviceKind.DEVICE_KIND_UNSPECIFIED) refuse("unspecified_kind")
        if (c in spentCodes) refuse("consumed_setup_token")
        if (!setupCodes.remove(c)) refuse("unknown_setup_token")
        spentCodes += c
        return Device("dev-${devices.size + 1}", randomBytes(24).hex(), randomBytes(32)).also { devices += it }
    }

    fun deviceByToken(token: String?) = devices.firstOrNull { it.token == token && !it.revoked }

    private fun keyedHash(device: Device, s: Staff) =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(device.key, "HmacSHA256")) }.doFinal(s.pinHash).hex()

    private fun person(device: Device, s: Staff) = KioskPerson(s.userId, s.name, s.external, s.admin, keyedHash(device, s))

    fun deviceLock(device: Device) = DeviceLock(
        pin_salt = salt.toByteString(), pin_kdf_iterations = iterations, people = staff.map { person(device, it) },
        auto_lock_seconds = autoLock, pin_locked = device.pinLocked, pin_reset_at = device.pinResetAt,
    )

    fun pinCheck(device: Device, keyed: String): PinCheckResponse {
        if (device.pinLocked) return PinCheckResponse(PinCheckResult.PIN_CHECK_RESULT_BLOCKED, null, device.pinFailures)
        val match = staff.firstOrNull { keyedHash(device, it) == keyed.lowercase() }
        if (match != null) {
            device.pinFailures = 0
            return PinCheckResponse(PinCheckResult.PIN_CHECK_RESULT_MATCH, person(device, match), 0)
        }
        device.pinFailures++
        if (device.pinFailures >= LOCKOUT_ATTEMPTS) device.pinLocked = true
        return PinCheckResponse(PinCheckResult.PIN_CHECK_RESULT_NO_MATCH, null, device.pinFailures)
    }

    // --- commands -----------------------------------------------------------------------------

    /** Applies [cmd] for [device] once per client ref; a repeat returns the stored result (a refused one is tried again). */
    fun execute(device: Device, cmd: Command): CommandResult {
        results[cmd.client_ref]?.let { return it }
        val result = try {
            perform(device, cmd); CommandResult(cmd.client_ref, true)
        } catch (r: Refusal) {
            CommandResult(cmd.client_ref, false, r.code, r.code.replace('_', ' '))
        }
        if (cmd.client_ref.isNotEmpty() && result.ok) results[cmd.client_ref] = result
        return result
    }

    private fun perform(device: Device, cmd: Command) {
        val ref = cmd.client_ref
        cmd.select_event?.let { device.eventId = (events[it.event_id] ?: refuse("event_not_found")).id; return }
        cmd.report_pin_failures?.let {
            device.pinFailures = it.count
            if (it.count >= LOCKOUT_ATTEMPTS) device.pinLocked = true
            return
        }
        val operator = staff.firstOrNull { it.userId == cmd.operator_id }
            ?: refuse(if (cmd.operator_id.isBlank()) "operator_required" else "operator_revoked")
        val admin = cmd.create_inventory_item ?: cmd.set_item_price ?: cmd.set_item_active ?: cmd.add_item_code
            ?: cmd.remove_item_code ?: cmd.finalize_stocktake ?: cmd.upsert_sale_category ?: cmd.delete_sale_category
            ?: cmd.upsert_catalog_sale_item ?: cmd.upsert_event_sale_item ?: cmd.delete_sale_item
            ?: cmd.link_sale_item_product ?: cmd.unlink_sale_item_product ?: cmd.seed_event_menu_from_catalog
        if (admin != null) {
            if (!operator.admin) refuse("admin_required")
            return applyInventory(device, cmd, ref)
        }
        val ev = device.eventId?.let { events[it] } ?: refuse("no_event_selected")
        fun tab(id: String) = ev.tabs.firstOrNull { it.id == id } ?: refuse("tab_not_found")
        fun openTab(id: String) = tab(id).also { if (!it.open) refuse("tab_closed") }
        fun line(id: String) = ev.tabs.firstNotNullOfOrNull { t -> t.lines.firstOrNull { it.id == id }?.let { t to it } }
            ?.also { if (!it.first.open) refuse("tab_closed") } ?: refuse("line_not_found")
        when {
            cmd.open_tab != null -> cmd.open_tab!!.let {
                if (ev.tabs.none { t -> t.id == ref }) ev.tabs += BarTab(ref, it.user_id, it.patron_name.ifBlank { memberName(it.user_id) })
            }
            cmd.add_item != null -> cmd.add_item!!.let { addItem(ev, openTab(it.tab_id), ref, it.event_sale_item_id, it.quantity, it.inventory_item_id) }
            cmd.step_line != null -> cmd.step_line!!.let { step ->
                val (t, l) = line(step.line_id)
                val q = (l.qty + step.delta).coerceAtLeast(0)
                move(l, (l.qty - q).toLong())
                l.qty = q
                if (q == 0) t.lines -= l
            }
            cmd.void_line != null -> line(cmd.void_line!!.line_id).let { (t, l) -> move(l, l.qty.toLong()); t.lines -= l }
            cmd.add_free_item != null -> cmd.add_free_item!!.let {
                if (it.name.isBlank() || it.price_cents < 0) refuse("invalid_item")
                openTab(it.tab_id).lines += Line(ref, "", it.name, it.price_cents, it.price_cents, 1, false, "", "", 0)
            }
            cmd.move_line != null -> cmd.move_line!!.let {
                val (from, l) = line(it.line_id)
                val to = openTab(it.target_tab_id)
                from.lines -= l; to.lines += l; price(to)
            }
            cmd.close_tab != null -> cmd.close_tab!!.let {
                val t = openTab(it.tab_id)
                if (t.id == Event.CLIPBOARD) refuse("clipboard_tab")
                t.open = false; t.paid = it.paid_cents; t.method = it.payment_method.ifBlank { "cash" }; t.tipTo = it.tip_recipient.ifBlank { "club" }
            }
            cmd.reopen_tab != null -> tab(cmd.reopen_tab!!.tab_id).let { it.open = true; it.paid = 0; it.method = "" }
            cmd.toggle_youth != null -> tab(cmd.toggle_youth!!.tab_id).youth = cmd.toggle_youth!!.on
            cmd.set_member_priced != null -> tab(cmd.set_member_priced!!.tab_id).let { it.memberPriced = cmd.set_member_priced!!.member_priced; price(it) }
            cmd.set_tip_applied != null -> tab(cmd.set_tip_applied!!.tab_id).tipApplied = cmd.set_tip_applied!!.tip_applied
            cmd.set_opening_float != null -> ev.cash.apply {
                opened = true; opening = cmd.set_opening_float!!.opening_float_cents; openedBy = operator.name
                openWitness = memberName(cmd.set_opening_float!!.witness_user_id); openings++
            }
            cmd.record_cash_count != null -> ev.cash.apply {
                val c = cmd.record_cash_count!!
                counted = true; countedCents = c.counted_cents; note = c.note; countedBy = operator.name; countWitness = memberName(c.witness_user_id); counts++
            }
            else -> refuse("unsupported_command")
        }
    }

    private fun addItem(ev: Event, tab: BarTab, ref: String, saleItemId: String, qty: Int, itemId: String) {
        val item = ev.menu.firstOrNull { it.id == saleItemId && it.active } ?: refuse("item_not_found")
        if (qty <= 0) refuse("invalid_quantity")
        val link = if (itemId.isEmpty()) item.links.firstOrNull() else item.links.firstOrNull { it.itemId == itemId } ?: refuse("product_not_linked")
        val youth = categories.values.firstOrNull { it.name == item.category }?.youth ?: false
        val line = tab.lines.firstOrNull { it.saleItemId == saleItemId && it.youth == youth && it.itemId == (link?.itemId ?: "") }
            ?: Line(ref, saleItemId, item.name, item.price, item.guestPrice, 0, youth, item.category, link?.itemId ?: "", link?.milli ?: 0).also { tab.lines += it }
        line.qty += qty
        move(line, -qty.toLong())
        price(tab)
    }

    /** Puts [qty] sold units of [line] back into stock (negative: takes them out). */
    private fun move(line: Line, qty: Long) {
        stock[line.itemId]?.let { it.stock += qty * line.milli }
    }

    private fun price(tab: BarTab) = tab.lines.forEach { it.price = if (tab.memberPriced || it.guestPrice <= 0) it.memberPrice else it.guestPrice }

    private fun applyInventory(device: Device, cmd: Command, ref: String) {
        fun item(id: String) = stock[id] ?: refuse("item_not_found")
        fun codeOwner(code: String) = stock.values.firstOrNull { s -> s.codes.any { it.code == code } }
        fun event() = device.eventId?.let { events[it] } ?: refuse("no_event_selected")
        fun saleItems(catalogLevel: Boolean) = if (catalogLevel) catalog.values else event().menu
        cmd.create_inventory_item?.let { c ->
            val id = c.id.ifEmpty { ref }
            if (id in stock) return
            if (!c.force_create && c.code.isNotBlank() && codeOwner(c.code) != null) refuse("duplicate_code")
            if (!c.force_create && !c.allow_duplicate_name && stock.values.any { it.active && norm(it.name) == norm(c.name) }) refuse("duplicate_name")
            stock[id] = Stock(id, c.name, c.unit, c.brand, c.container_kind, c.pack_size_milli.takeIf { it > 0 } ?: 1000, c.deposit_cents, c.low_stock_threshold_milli).apply {
                if (c.code.isNotBlank()) codes += ItemCode(c.code, c.symbology)
            }
        }
        cmd.set_item_price?.let { p ->
            val s = item(p.inventory_item_id)
            val from = p.valid_from_epoch_ms.takeIf { it > 0 } ?: now()
            if (p.replace_future) s.prices.tailMap(from).clear()
            s.prices[from] = p.price_cents
        }
        cmd.set_item_active?.let { item(it.inventory_item_id).active = it.active }
        cmd.add_item_code?.let { a ->
            val owner = codeOwner(a.code)
            if (owner != null && owner.id != a.inventory_item_id) refuse("duplicate_code")
            if (owner == null) item(a.inventory_item_id).codes += ItemCode(a.code, a.symbology)
        }
        cmd.remove_item_code?.let { r -> item(r.inventory_item_id).codes.removeAll { it.code == r.code } }
        cmd.finalize_stocktake?.let { t ->
            t.lines.forEach { item(it.inventory_item_id) }
            t.lines.forEach { stock[it.inventory_item_id]!!.stock = it.counted_qty_milli }
        }
        cmd.upsert_sale_category?.let { u ->
            val id = u.id.ifEmpty { ref }
            categories[id]?.let { it.name = u.name; it.youth = u.youth_discountable } ?: run { categories[id] = Category(id, u.name, u.youth_discountable, categories.size + 1) }
        }
        cmd.delete_sale_category?.let { categories.remove(it.id) ?: refuse("category_not_found") }
        cmd.upsert_catalog_sale_item?.let { u ->
            val id = u.id.ifEmpty { ref }
            catalog[id]?.apply { name = u.name; price = u.price_cents; guestPrice = u.guest_price_cents; category = u.category_id; active = u.active }
                ?: run { catalog[id] = SaleItem(id, u.name, u.price_cents, u.guest_price_cents, u.category_id, u.active, ++sortSeq) }
        }
        cmd.upsert_event_sale_item?.let { u ->
            val ev = event()
            val id = u.id.ifEmpty { ref }
            ev.menu.firstOrNull { it.id == id }?.apply { name = u.name; price = u.price_cents; category = u.category; active = u.active }
                ?: run { ev.menu += SaleItem(id, u.name, u.price_cents, 0, u.category, u.active, ++sortSeq) }
        }
        cmd.delete_sale_item?.let { d ->
            if (if (d.catalog) catalog.remove(d.id) == null else !event().menu.removeAll { it.id == d.id }) refuse("item_not_found")
        }
        cmd.link_sale_item_product?.let { l ->
            val sale = saleItems(l.catalog).firstOrNull { it.id == l.sale_item_id } ?: refuse("item_not_found")
            val s = item(l.inventory_item_id)
            if (sale.links.none { it.itemId == s.id }) sale.links += Link(l.id.ifEmpty { ref }, s.id, l.label, l.units_per_sale_milli.takeIf { it > 0 } ?: 1000)
        }
        cmd.unlink_sale_item_product?.let { u ->
            if (saleItems(u.catalog).none { s -> s.links.removeAll { it.id == u.id } }) refuse("link_not_found")
        }
        cmd.seed_event_menu_from_catalog?.let { seed(event()) }
    }

    /** Copies the active catalog items the event's menu does not hold yet into it. */
    private fun seed(ev: Event) {
        for (c in catalog.values.filter { it.active && ev.menu.none { m -> m.source == it.id } }) {
            ev.menu += SaleItem("${ev.id}-${c.id}", c.name, c.price, c.guestPrice, categories[c.category]?.name ?: "", true, c.sort, c.id).apply {
                c.links.forEach { links += Link("$id-${it.itemId}", it.itemId, it.label, it.milli) }
            }
        }
    }

    // --- purchases ----------------------------------------------------------------------------

    fun purchase(r: FinalizePurchaseRequest): FinalizePurchaseResponse {
        purchases[r.cmd_ref]?.let { return it.response }
        if (r.receipt_id !in receipts) refuse("receipt_missing")
        if (r.lines.isEmpty()) refuse("empty_purchase")
        r.lines.forEach { stock[it.inventory_item_id] ?: refuse("item_not_found") }
        r.lines.forEach { stock[it.inventory_item_id]!!.stock += it.qty_milli }
        val total = (r.lines.sumOf { it.qty_milli * it.unit_cost_cents / 1000 } + r.deposit_paid_cents - r.deposit_returned_cents).toInt()
        val owes = if (r.payment_method == "reimbursement" && total < 0) -total else 0
        val invoice = if (owes > 0) "R-${purchases.size + 1}" else ""
        val method = r.payment_method.ifBlank { "club_card" }
        val session = PurchaseSession(r.cmd_ref, Instant.now(), r.receipt_date, total, method, memberName(r.buyer_user_id), r.lines.size, owes, invoice, r.title)
        return FinalizePurchaseResponse(method, owes, invoice).also { purchases[r.cmd_ref] = Purchase(session, it) }
    }

    // --- messages -----------------------------------------------------------------------------

    private fun Stock.proto() = InventoryItem(id, name, unit, container_kind = kind, pack_size_milli = packMilli, deposit_cents = deposit,
        brand = brand, price_cents = price(), stock_qty_milli = stock, low_stock = stock <= lowMilli, codes = codes.toList())

    fun inventory() = InventorySnapshot(
        items = stock.values.filter { it.active }.map { it.proto() },
        sale_categories = categories.values.map { SaleCategoryDto(it.id, it.name, it.sort, it.youth) },
        catalog_items = catalog.values.map { c ->
            CatalogSaleItem(c.id, c.name, c.price, c.category, categories[c.category]?.name ?: "", c.active, c.sort, guest_price_cents = c.guestPrice,
                products = c.links.map { MenuProductRef(it.itemId, it.id, it.label.ifEmpty { stock[it.itemId]?.name ?: "" }, stock[it.itemId]?.unit ?: "", it.milli) })
        },
        members = members.map { InventoryMember(it.id, it.name) },
    )

    fun resolve(code: String) = stock.values.firstOrNull { s -> s.codes.any { it.code == code } }
        ?.let { ResolveCodeResponse(true, it.active, it.proto()) } ?: ResolveCodeResponse()

    fun priceHistory(id: String) = ItemPriceHistory((stock[id] ?: refuse("item_not_found")).prices.map { (from, cents) -> ItemPriceEntry(instant(from), cents) })

    fun eventList() = EventList(
        events = events.values.map { EventSummary(it.id, it.title, instant(it.starts), it.patronTabs().count { t -> t.open }, instant(it.ends), it.location) },
        org_name = orgName,
    )

    fun snapshot(ev: Event): EventBarSnapshot {
        val order = categories.values.associate { it.name to it.sort }
        val menu = ev.menu.filter { it.active }.sortedBy { it.sort }.groupBy { it.category }.entries
            .sortedBy { order[it.key] ?: Int.MAX_VALUE }
            .map { (category, items) ->
                MenuGroup(category, items.map { m ->
                    MenuItem(m.id, m.name, m.price, categories.values.firstOrNull { it.name == category }?.youth ?: false, category, m.guestPrice,
                        m.links.mapNotNull { l -> stock[l.itemId]?.takeIf { it.active }?.let { s ->
                            MenuProduct(s.id, l.label.ifEmpty { s.name }, s.unit, s.stock, s.stock <= s.lowMilli, l.id, l.milli)
                        } })
                })
            }
        val closed = ev.tabs.filter { !it.open }
        return EventBarSnapshot(
            event_id = ev.id, event_title = ev.title,
            tabs = ev.tabs.map { t ->
                Tab(t.id, t.userId, t.name, if (t.open) "open" else "closed", t.total(), t.youth, t.discount(youthPercent),
                    payment_method = if (t.open) "" else t.method, member_priced = t.memberPriced, tip_applied = t.tipApplied, shortfall_cents = shortfall(t), avatar_id = avatarId(t.userId),
                    lines = t.lines.map { TabLine(it.id, it.saleItemId, it.name, it.price, it.qty, it.youth, stock[it.itemId]?.name ?: "") })
            },
            members = members.map { EventMember(it.id, it.name, avatarId(it.id)) },
            menu = menu,
            cash = ev.cash.run {
                val cash = closed.filter { it.method == "cash" }.sumOf { received(it) + tip(it) }
                BarCashCount(opened, opening, counted, countedCents, note, cash, closed.filter { it.method == "card" }.sumOf { received(it) + tip(it) },
                    opening + cash, closed.filter { it.tipTo == "staff" }.sumOf { tip(it) }, openedBy, openWitness, (openings - 1).coerceAtLeast(0),
                    countedBy, countWitness, (counts - 1).coerceAtLeast(0))
            },
            bar_settings = BarSettings(youthPercent),
        )
    }

    private fun due(t: BarTab) = t.total() - t.discount(youthPercent)
    private fun shortfall(t: BarTab) = if (t.open) 0 else (due(t) - t.paid).coerceAtLeast(0)
    /** What went towards the bill: the payment, less any overpay (a tip, or change handed back). */
    private fun received(t: BarTab) = t.paid.coerceAtMost(due(t))
    private fun tip(t: BarTab) = if (t.open || !t.tipApplied) 0 else (t.paid - due(t)).coerceAtLeast(0)

    fun reports(): EventReportList {
        val now = now()
        return EventReportList(events.values.filter { it.starts <= now }.sortedByDescending { it.starts }.map { ev ->
            val tabs = ev.patronTabs()
            val closed = tabs.filter { !it.open }
            fun paidBy(method: (String) -> Boolean) = closed.filter { method(it.method) }.sumOf { received(it) }
            val revenue = closed.sumOf { received(it) }
            val lines = tabs.flatMap { it.lines }
            val cost = lines.sumOf { l -> stock[l.itemId]?.let { it.price(ev.starts).toLong() * l.milli * l.qty / 1000 } ?: 0L }.toInt()
            fun group(key: (Line) -> String) = lines.groupBy(key).map { (name, ls) -> EventReportLine(name, ls.sumOf { it.qty }, ls.sumOf { it.price * it.qty }) }
                .sortedByDescending { it.quantity }
            val patrons = tabs.map { it.userId.ifEmpty { "guest:" + it.name } }.toSet()
            EventReport(
                event_id = ev.id, title = ev.title, starts_at = instant(ev.starts), ends_at = instant(ev.ends),
                finalized = ev.ends < now, running = ev.ends >= now,
                total_attended = patrons.size, members_attended = patrons.count { !it.startsWith("guest:") },
                guests_attended = patrons.count { it.startsWith("guest:") }, unique_patrons = patrons.size, tabs_opened = tabs.size,
                revenue_cents = revenue, bar_revenue_cents = revenue, bar_cash_cents = paidBy { it == "cash" }, bar_card_cents = paidBy { it == "card" },
                bar_transfer_cents = paidBy { it != "cash" && it != "card" }, cost_total_cents = cost, net_cents = revenue - cost,
                discount_cents = tabs.sumOf { it.discount(youthPercent) }, items_sold = lines.sumOf { it.qty },
                club_tip_cents = closed.filter { it.tipTo != "staff" }.sumOf { tip(it) }, staff_tip_cents = closed.filter { it.tipTo == "staff" }.sumOf { tip(it) },
                shortfall_cents = closed.sumOf { shortfall(it) },
                top_items = group { it.name }.take(5), by_category = group { it.category.ifEmpty { "Sonstiges" } },
            )
        }, Instant.now())
    }

    fun avatarId(userId: String) = if (members.any { it.id == userId }) "av-$userId" else ""

    /** A small single-coloured JPEG per member, standing in for the member's photo. */
    fun avatars(ids: List<String>) = MemberAvatarList(ids.map { id ->
        if (avatarId(id).isEmpty()) return@map MemberAvatar(id)
        val img = java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB)
        val rgb = id.hashCode() or 0x404040
        for (x in 0 until 32) for (y in 0 until 32) img.setRGB(x, y, rgb)
        val out = ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }
        MemberAvatar(id, avatarId(id), out.toByteArray().toByteString())
    })

    companion object {
        const val LOCKOUT_ATTEMPTS = 10

        fun load(file: File = File(System.getProperty("stub.data") ?: "stubs/server-data.json")) =
            ClubState(Json.parseToJsonElement(file.readText()).jsonObject)

        private val JsonElement.obj get() = jsonObject
        private fun JsonObject.obj(k: String) = getValue(k).jsonObject
        private fun JsonObject.arr(k: String) = get(k)?.jsonArray ?: JsonArray(emptyList())
        private fun JsonObject.str(k: String) = get(k)?.jsonPrimitive?.content ?: ""
        private fun JsonObject.int(k: String) = get(k)?.jsonPrimitive?.int ?: 0
        private fun JsonObject.long(k: String) = get(k)?.jsonPrimitive?.long ?: 0L
        private fun JsonObject.bool(k: String) = get(k)?.jsonPrimitive?.boolean ?: false
    }
}
