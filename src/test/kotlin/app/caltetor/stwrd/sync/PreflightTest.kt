/*
 * Checks Preflight.check, which compares a new-item command against the snapshot and an async code
 * lookup and returns a Duplicate or null. The lookup resolves only code 222, to an item that is
 * not in the snapshot. p1 is passed as a pending id.
 */
package app.caltetor.stwrd.sync

import app.caltetor.proto.v1.stwrd.CreateInventoryItem
import app.caltetor.proto.v1.stwrd.InventoryItem
import app.caltetor.proto.v1.stwrd.InventorySnapshot
import app.caltetor.proto.v1.stwrd.ItemCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PreflightTest {
    private val mate = InventoryItem(id = "i1", name = "Club Mate", codes = listOf(ItemCode("111")))
    private val queued = InventoryItem(id = "p1", name = "Cola", codes = listOf(ItemCode("333")))
    private val retired = InventoryItem(id = "i9", name = "Alt")
    private val snapshot = InventorySnapshot(items = listOf(mate, queued))

    private fun check(create: CreateInventoryItem) = runBlocking {
        Preflight.check(create, snapshot, setOf("p1")) { code -> if (code == "222") Preflight.Resolved(retired, false) else null }
    }

    @Test
    fun flagsKnownCodesAndNames() {
        assertEquals(Duplicate("duplicate_code", mate, true), check(CreateInventoryItem(name = "Neu", code = "111")))
        assertEquals(Duplicate("duplicate_code", retired, false), check(CreateInventoryItem(name = "Neu", code = "222")))
        // Name matching ignores case, leading and trailing spaces, and repeated inner spaces.
        assertEquals(Duplicate("duplicate_name", mate, true), check(CreateInventoryItem(name = "  club  MATE ")))
        // allow_duplicate_name lets a duplicate name through, and force_create skips the code
        // check too.
        assertNull(check(CreateInventoryItem(name = "Club Mate", allow_duplicate_name = true)))
        assertNull(check(CreateInventoryItem(name = "Club Mate", code = "111", force_create = true)))
        // Code and name both match p1, but p1 is in the pending set, so nothing is flagged.
        assertNull(check(CreateInventoryItem(name = "Cola", code = "333")))
    }
}
