package app.caltetor.stwrd.ui

import java.time.Instant

import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

object Format {
    private fun pad2(n: Int): String = n.toString().padStart(2, '0')

    /** Integer cents → "1.234,56 €" (German grouping, euro sign). */
    fun money(cents: Int): String {
        val neg = cents < 0
        val abs = if (neg) -cents else cents
        val euros = abs / 100
        val c = abs % 100
        // Groups thousands from the right, e.g. 1234567 reversed is "7654321", chunks "765.432.1",
        // reversed again "1.234.567".
        val digits = euros.toString().reversed().chunked(3).joinToString(".").reversed()
        return "${if (neg) "-" else ""}$digits,${pad2(c)} €"
    }

    /** Price-level discount: round half up on the reduction. */
    fun discounted(cents: Int, percent: Int): Int =
        cents - (cents * percent + 50) / 100

    /** "Name · Brand" — the list-identity label, brand omitted when empty. */
    fun itemLabel(name: String, brand: String): String =
        if (brand.isBlank()) name else "$name · $brand"

    fun containerLabel(kind: String): String = when (kind) {
        "single" -> "Einzeln"
        "keg" -> "Fass"
        "tray" -> "Tray"
        "case" -> "Karton"
        "crate" -> "Kasten"
        "bag_in_box" -> "Bag-in-Box"
        else -> "Gebinde"
    }

    /** Milli-units → "0,5" / "2" */
    fun qty(milli: Long): String {
        val neg = milli < 0
        val a = if (neg) -milli else milli
        val whole = a / 1000
        val frac = (a % 1000).toInt()
        // The fraction is padded to three digits before trimming, so 50 becomes "05" (0,05) and
        // 500 becomes "5" (0,5).
        val s = if (frac == 0) "$whole" else "$whole," + frac.toString().padStart(3, '0').trimEnd('0')
        return "${if (neg) "-" else ""}$s"
    }

    /** German user input ("0,5", "2") → milli-units, or null. Empty input and negative
     *  whole parts are rejected. */
    fun parseQtyToMilli(input: String): Long? {
        // A dot counts as the decimal separator, so "1.000" parses as 1, not a thousand.
        val cleaned = input.trim().replace('.', ',')
        if (cleaned.isEmpty()) return null
        val parts = cleaned.split(',')
        if (parts.isEmpty() || parts.size > 2) return null
        // An empty whole part is allowed, so ",5" reads as 0,5.
        val whole = (parts[0].ifEmpty { "0" }).toLongOrNull() ?: return null
        if (whole < 0) return null
        val frac = if (parts.size == 2) {
            (parts[1].take(3).padEnd(3, '0')).toLongOrNull() ?: return null
        } else 0L
        return whole * 1000 + frac
    }

    /** German euro input ("0,45", "2") → integer cents, or null. */
    fun parseEurosToCents(input: String): Int? {
        val cleaned = input.trim().replace(" ", "").replace("€", "").replace('.', ',')
        if (cleaned.isEmpty()) return null
        val parts = cleaned.split(',')
        if (parts.size > 2) return null
        // Like quantities, a dot is a decimal separator and digits past the second are dropped.
        val euros = (parts[0].ifEmpty { "0" }).toLongOrNull() ?: return null
        if (euros < 0) return null
        val cents = if (parts.size == 2) {
            (parts[1].take(2).padEnd(2, '0')).toIntOrNull() ?: return null
        } else 0
        val total = euros * 100 + cents
        // Summed as Long so an oversized euro amount is rejected rather than wrapping.
        if (total > Int.MAX_VALUE) return null
        return total.toInt()
    }

    /** Display a LocalDate in German (dd.mm.yyyy). */
    fun date(d: LocalDate): String = "${pad2(d.dayOfMonth)}.${pad2(d.monthNumber)}.${d.year}"

    /** Parse a German date (dd.mm.yyyy, dd/mm/yyyy, dd-mm-yyyy, dd,mm,yyyy) into a
     *  LocalDate, or null. Every separator goes through one split. */
    fun parseGermanDate(input: String): LocalDate? {
        val parts = input.trim().split(Regex("[.,\\-/\\s]+")).filter { it.isNotEmpty() }
        if (parts.size != 3) return null
        val (dayS, monthS, yearS) = parts
        // Length limits keep toInt below from overflowing.
        if (dayS.length !in 1..2 || monthS.length !in 1..2 || yearS.length != 4) return null
        if ((dayS + monthS + yearS).any { it !in '0'..'9' }) return null
        val day = dayS.toInt()
        val month = monthS.toInt()
        val year = yearS.toInt()
        // Rejects four-digit years with leading zeros, such as "0999".
        if (year < 1000) return null
        // The constructor throws for impossible dates like 31.02., which becomes null.
        return runCatching { LocalDate(year, month, day) }.getOrNull()
    }

    /** Parse user-typed German date to ISO (yyyy-mm-dd), or null. */
    fun germanDateToIso(input: String): String? = parseGermanDate(input)?.toString()

    /** Normalise any valid German-date input to canonical dd.mm.yyyy, or null. */
    fun normaliseGermanDate(input: String): String? = parseGermanDate(input)?.let(::date)

    /** Format an ISO date string (yyyy-mm-dd) as German (dd.mm.yyyy). Returns the
     *  input unchanged if it doesn't parse. */
    fun isoToGerman(iso: String): String =
        runCatching { date(LocalDate.parse(iso)) }.getOrElse { iso }

    /** Today's date in local time. */
    fun today(): LocalDate =
        Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

    /** Instant → "dd.mm. hh:mm" in the device's local time zone. */
    fun shortLocal(ts: Instant?): String {
        if (ts == null) return ""
        return runCatching {
            // Converts the java.time value to kotlinx-datetime; out-of-range instants give an
            // empty string.
            val l = kotlinx.datetime.Instant.fromEpochSeconds(ts.epochSecond, ts.nano.toLong())
                .toLocalDateTime(TimeZone.currentSystemDefault())
            "${pad2(l.dayOfMonth)}.${pad2(l.monthNumber)}. ${pad2(l.hour)}:${pad2(l.minute)}"
        }.getOrDefault("")
    }

    /** Compact range: "14.06. 10:00 – 14:00" (same day) or
     *  "14.06. 22:00 – 15.06. 02:00" (crosses midnight). Open-ended bounds show what's known. */
    fun rangeLocal(from: Instant?, to: Instant?): String {
        val a = shortLocal(from)
        var b = shortLocal(to)
        // With only one bound known, just that bound is shown.
        if (a.isEmpty()) return b
        if (b.isEmpty()) return a
        // Drop the repeated date when both ends are on the same calendar day.
        if (a.substringBefore(' ') == b.substringBefore(' ')) b = b.substringAfter(' ')
        return "$a – $b"
    }
}
