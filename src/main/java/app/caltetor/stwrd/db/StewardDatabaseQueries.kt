/*
 * Wraps a SqlDriver with typed reads and writes over several local tables. These are an event
 * command outbox; snapshot, avatar, draft, receipt page and receipt file stores; a single-row
 * inventory cache; and an inventory outbox whose rows move between 'pending', 'failed' and
 * 'blocked'. Each read returns a Query that runs its SQL only when executed, and re-runs for
 * listeners registered on the table it reads. Each write goes through driver.execute and then
 * calls notifyQueries with the table it changed, which is what tells those listeners to refresh. A
 * write that skipped the notify would leave observers showing old rows.
 */
package app.caltetor.stwrd.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Holds no state of its own beyond the driver passed to TransacterImpl. Callers that need several
 * writes to land together wrap them in the transaction support inherited from that base class.
 */
public class StewardDatabaseQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Yields at most one row for an event_id, because the snapshot upsert keys conflicts on
   * event_id. The !! throws if the stored bytes column is NULL.
   */
  public fun selectSnapshot(event_id: String): Query<ByteArray> = SelectSnapshotQuery(event_id) {
      cursor ->
    cursor.getBytes(0)!!
  }

  /**
   * Returns every queued command, oldest created_at first, with no tie-breaker. Rows that share a
   * created_at can therefore come back in either order, unlike the inventory outbox reads, which
   * add rowid.
   */
  public fun <T : Any> pending(mapper: (
    client_ref: String,
    event_id: String,
    command: ByteArray,
  ) -> T): Query<T> = Query(-1820055733, arrayOf("outbox"), driver, "StewardDatabase.sq",
      "pending",
      "SELECT client_ref, event_id, command FROM outbox ORDER BY created_at ASC", { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getBytes(2)!!
    )
  })

  /**
   * Convenience overload that packs each row into a Pending value; the generic overload above does
   * the actual reading.
   */
  public fun pending(): Query<Pending> = pending { client_ref, event_id, command ->
    Pending(
      client_ref,
      event_id,
      command
    )
  }

  /**
   * count(*) always yields exactly one row, so the !! cannot fail here; an empty outbox gives 0.
   */
  public fun pendingCount(): Query<Long> = Query(266080388, arrayOf("outbox"), driver,
      "StewardDatabase.sq", "pendingCount", "SELECT count(*) FROM outbox") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Reads one user's cached avatar through SelectAvatarQuery, which keeps user_id so that
   * listeners can re-run the same lookup after avatar_cache changes.
   */
  public fun <T : Any> selectAvatar(user_id: String, mapper: (avatar_id: String, bytes: ByteArray)
      -> T): Query<T> = SelectAvatarQuery(user_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1)!!
    )
  }

  public fun selectAvatar(user_id: String): Query<SelectAvatar> = selectAvatar(user_id) { avatar_id,
      bytes ->
    SelectAvatar(
      avatar_id,
      bytes
    )
  }

  /**
   * Lists every cached user/avatar pair in no particular order, since the SQL has no ORDER BY.
   * Callers can compare the avatar_id values against fresh ones to decide which images to fetch
   * again.
   */
  public fun <T : Any> cachedAvatarIds(mapper: (user_id: String, avatar_id: String) -> T): Query<T>
      = Query(1273946449, arrayOf("avatar_cache"), driver, "StewardDatabase.sq",
      "cachedAvatarIds", "SELECT user_id, avatar_id FROM avatar_cache", { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  })

  public fun cachedAvatarIds(): Query<CachedAvatarIds> = cachedAvatarIds { user_id, avatar_id ->
    CachedAvatarIds(
      user_id,
      avatar_id
    )
  }

  /**
   * Like pendingCount, always returns one row, and returns 0 when avatar_cache is empty.
   */
  public fun avatarCount(): Query<Long> = Query(791098090, arrayOf("avatar_cache"), driver,
      "StewardDatabase.sq", "avatarCount", "SELECT count(*) FROM avatar_cache") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the bytes saved under one draft kind. Since upsertDraft keeps one row per kind, the
   * query holds zero or one row.
   */
  public fun selectDraft(kind: String): Query<ByteArray> = SelectDraftQuery(kind) { cursor ->
    cursor.getBytes(0)!!
  }

  /**
   * Returns the pages in ascending page_no order, so pages stored as 3, 1, 2 come back as 1, 2, 3
   * whatever the order of insertion.
   */
  public fun <T : Any> selectReceiptPages(mapper: (page_no: Long, jpeg: ByteArray) -> T): Query<T> =
      Query(-231691948, arrayOf("receipt_page"), driver, "StewardDatabase.sq",
      "selectReceiptPages", "SELECT page_no, jpeg FROM receipt_page ORDER BY page_no ASC", { cursor
      ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getBytes(1)!!
    )
  })

  public fun selectReceiptPages(): Query<Receipt_page> = selectReceiptPages { page_no, jpeg ->
    Receipt_page(
      page_no,
      jpeg
    )
  }

  /**
   * Reads only the row with id 1, the one row that upsertInventoryCache ever writes. The result is
   * empty until the first upsert.
   */
  public fun <T : Any> selectInventoryCache(mapper: (bytes: ByteArray, generated_at: Long) -> T):
      Query<T> = Query(1766850158, arrayOf("inventory_cache"), driver, "StewardDatabase.sq",
      "selectInventoryCache",
      "SELECT bytes, generated_at FROM inventory_cache WHERE id = 1", { cursor ->
    mapper(
      cursor.getBytes(0)!!,
      cursor.getLong(1)!!
    )
  })

  public fun selectInventoryCache(): Query<SelectInventoryCache> = selectInventoryCache { bytes,
      generated_at ->
    SelectInventoryCache(
      bytes,
      generated_at
    )
  }

  /**
   * Returns only rows whose status is 'pending', ordered by created_at and then rowid. Two rows
   * enqueued in the same millisecond therefore still come back in insertion order. Columns 3, 4
   * and 6 to 11 are read without !! because they may be NULL; the others throw if NULL.
   */
  public fun <T : Any> invPendingRows(mapper: (
    client_ref: String,
    kind: String,
    payload: ByteArray,
    receipt_path: String?,
    depends_on: String?,
    status: String,
    error_code: String?,
    error_message: String?,
    conflict_item_id: String?,
    conflict_item_name: String?,
    conflict_item_active: Long?,
    origin: String?,
    attempts: Long,
    created_at: Long,
  ) -> T): Query<T> = Query(691047211, arrayOf("inventory_outbox"), driver, "StewardDatabase.sq",
      "invPendingRows", 
      """
      |SELECT inventory_outbox.client_ref, inventory_outbox.kind, inventory_outbox.payload, inventory_outbox.receipt_path, inventory_outbox.depends_on, inventory_outbox.status, inventory_outbox.error_code, inventory_outbox.error_message, inventory_outbox.conflict_item_id, inventory_outbox.conflict_item_name, inventory_outbox.conflict_item_active, inventory_outbox.origin, inventory_outbox.attempts, inventory_outbox.created_at FROM inventory_outbox WHERE status = 'pending' ORDER BY created_at ASC, rowid ASC
      """.trimMargin(), { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getBytes(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!
    )
  })

  /**
   * Overload that builds Inventory_outbox values, with fields in the same column order as the
   * SELECT list.
   */
  public fun invPendingRows(): Query<Inventory_outbox> = invPendingRows { client_ref, kind, payload,
      receipt_path, depends_on, status, error_code, error_message, conflict_item_id,
      conflict_item_name, conflict_item_active, origin, attempts, created_at ->
    Inventory_outbox(
      client_ref,
      kind,
      payload,
      receipt_path,
      depends_on,
      status,
      error_code,
      error_message,
      conflict_item_id,
      conflict_item_name,
      conflict_item_active,
      origin,
      attempts,
      created_at
    )
  }

  /**
   * Same columns and ordering as invPendingRows but with no status filter, so 'failed' and
   * 'blocked' rows are included, for example to show them with their error and conflict details.
   */
  public fun <T : Any> invAllRows(mapper: (
    client_ref: String,
    kind: String,
    payload: ByteArray,
    receipt_path: String?,
    depends_on: String?,
    status: String,
    error_code: String?,
    error_message: String?,
    conflict_item_id: String?,
    conflict_item_name: String?,
    conflict_item_active: Long?,
    origin: String?,
    attempts: Long,
    created_at: Long,
  ) -> T): Query<T> = Query(818424757, arrayOf("inventory_outbox"), driver, "StewardDatabase.sq",
      "invAllRows", 
      """
      |SELECT inventory_outbox.client_ref, inventory_outbox.kind, inventory_outbox.payload, inventory_outbox.receipt_path, inventory_outbox.depends_on, inventory_outbox.status, inventory_outbox.error_code, inventory_outbox.error_message, inventory_outbox.conflict_item_id, inventory_outbox.conflict_item_name, inventory_outbox.conflict_item_active, inventory_outbox.origin, inventory_outbox.attempts, inventory_outbox.created_at FROM inventory_outbox ORDER BY created_at ASC, rowid ASC
      """.trimMargin(), { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getBytes(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!
    )
  })

  /**
   * Overload of invAllRows that builds Inventory_outbox values.
   */
  public fun invAllRows(): Query<Inventory_outbox> = invAllRows { client_ref, kind, payload,
      receipt_path, depends_on, status, error_code, error_message, conflict_item_id,
      conflict_item_name, conflict_item_active, origin, attempts, created_at ->
    Inventory_outbox(
      client_ref,
      kind,
      payload,
      receipt_path,
      depends_on,
      status,
      error_code,
      error_message,
      conflict_item_id,
      conflict_item_name,
      conflict_item_active,
      origin,
      attempts,
      created_at
    )
  }

  /**
   * Looks up one inventory outbox row by client_ref in any status. The query object keeps
   * client_ref so that a re-run after a change to inventory_outbox reads the same row again.
   */
  public fun <T : Any> invRowByRef(
    client_ref: String,
    mapper: (
      client_ref: String,
      kind: String,
      payload: ByteArray,
      receipt_path: String?,
      depends_on: String?,
      status: String,
      error_code: String?,
      error_message: String?,
      conflict_item_id: String?,
      conflict_item_name: String?,
      conflict_item_active: Long?,
      origin: String?,
      attempts: Long,
      created_at: Long,
    ) -> T,
  ): Query<T> = InvRowByRefQuery(client_ref) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getBytes(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getLong(12)!!,
      cursor.getLong(13)!!
    )
  }

  /**
   * Builds an Inventory_outbox for the single matching row.
   */
  public fun invRowByRef(client_ref: String): Query<Inventory_outbox> = invRowByRef(client_ref) {
      // The lambda names its first parameter client_ref_ so it does not shadow the function's own
      // client_ref argument.
      client_ref_, kind, payload, receipt_path, depends_on, status, error_code, error_message,
      conflict_item_id, conflict_item_name, conflict_item_active, origin, attempts, created_at ->
    Inventory_outbox(
      client_ref_,
      kind,
      payload,
      receipt_path,
      depends_on,
      status,
      error_code,
      error_message,
      conflict_item_id,
      conflict_item_name,
      conflict_item_active,
      origin,
      attempts,
      created_at
    )
  }

  /**
   * Returns the stored PDF bytes for one receipt_id. There is zero or one row, because
   * insertReceiptFile replaces rows on conflict.
   */
  public fun selectReceiptFile(receipt_id: String): Query<ByteArray> = SelectReceiptFileQuery(receipt_id) {
      cursor ->
    cursor.getBytes(0)!!
  }

  /**
   * Inserts or overwrites the cached snapshot for an event, so there is one row per event_id.
   */
  public fun upsertSnapshot(
    event_id: String,
    bytes: ByteArray,
    generated_at: Long,
  ): QueryResult<Long> {
    // In ON CONFLICT, excluded holds the values of the rejected insert. A second call for event
    // "e1" with generated_at 200 replaces the bytes and the 100 stored earlier, instead of
    // failing.
    val result = driver.execute(-1433861153,
        """
        |INSERT INTO snapshot_cache(event_id, bytes, generated_at)
        |VALUES (?, ?, ?)
        |ON CONFLICT(event_id) DO UPDATE SET
        |  bytes = excluded.bytes,
        |  generated_at = excluded.generated_at
        """.trimMargin(), 3) {
          // Bind indexes start at 0 and follow the order of the ? placeholders in the SQL.
          bindString(0, event_id)
          bindBytes(1, bytes)
          bindLong(2, generated_at)
        }
    // Must run after the statement, so that listeners on snapshot_cache re-query and see the new
    // bytes.
    notifyQueries(-1433861153) { emit ->
      emit("snapshot_cache")
    }
    return result
  }

  /**
   * Queues a command for an event, tagged with a client_ref that ack later uses to remove it.
   */
  public fun enqueue(
    client_ref: String,
    event_id: String,
    command: ByteArray,
    created_at: Long,
  ): QueryResult<Long> {
    // OR IGNORE makes a conflicting insert a silent no-op that leaves the existing row untouched.
    // Re-enqueueing an existing client_ref, if that column is constrained unique, neither fails
    // nor replaces the stored command.
    val result = driver.execute(1563241404,
        """
        |INSERT OR IGNORE INTO outbox(client_ref, event_id, command, created_at)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindString(0, client_ref)
          bindString(1, event_id)
          bindBytes(2, command)
          bindLong(3, created_at)
        }
    notifyQueries(1563241404) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Removes a queued command once it has been handled. Deleting a client_ref that is not present
   * changes nothing and does not fail.
   */
  public fun ack(client_ref: String): QueryResult<Long> {
    val result = driver.execute(-915402691, "DELETE FROM outbox WHERE client_ref = ?", 1) {
          bindString(0, client_ref)
        }
    notifyQueries(-915402691) { emit ->
      emit("outbox")
    }
    return result
  }

  /**
   * Keeps one cached avatar per user_id. A new fetch replaces avatar_id, bytes and fetched_at
   * together, so the three always describe the same image.
   */
  public fun upsertAvatar(
    user_id: String,
    avatar_id: String,
    bytes: ByteArray,
    fetched_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1675904460,
        """
        |INSERT INTO avatar_cache(user_id, avatar_id, bytes, fetched_at)
        |VALUES (?, ?, ?, ?)
        |ON CONFLICT(user_id) DO UPDATE SET
        |  avatar_id = excluded.avatar_id,
        |  bytes = excluded.bytes,
        |  fetched_at = excluded.fetched_at
        """.trimMargin(), 4) {
          bindString(0, user_id)
          bindString(1, avatar_id)
          bindBytes(2, bytes)
          bindLong(3, fetched_at)
        }
    notifyQueries(-1675904460) { emit ->
      emit("avatar_cache")
    }
    return result
  }

  /**
   * The comparison is strict: with a cutoff of 1000, a row fetched at 999 is deleted and one
   * fetched at 1000 is kept. Units are whatever callers store in fetched_at.
   */
  public fun deleteAvatarsFetchedBefore(fetched_at: Long): QueryResult<Long> {
    val result = driver.execute(447584693, "DELETE FROM avatar_cache WHERE fetched_at < ?", 1) {
          bindLong(0, fetched_at)
        }
    notifyQueries(447584693) { emit ->
      emit("avatar_cache")
    }
    return result
  }

  /**
   * Saves a draft keyed by kind. Saving the same kind again overwrites its bytes and updated_at
   * instead of adding a second row.
   */
  public fun upsertDraft(
    kind: String,
    bytes: ByteArray,
    updated_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-189957786,
        """
        |INSERT INTO draft(kind, bytes, updated_at) VALUES (?, ?, ?)
        |ON CONFLICT(kind) DO UPDATE SET bytes = excluded.bytes, updated_at = excluded.updated_at
        """.trimMargin(), 3) {
          bindString(0, kind)
          bindBytes(1, bytes)
          bindLong(2, updated_at)
        }
    notifyQueries(-189957786) { emit ->
      emit("draft")
    }
    return result
  }

  /**
   * Clears the draft for one kind; listeners on draft then see selectDraft return no row.
   */
  public fun deleteDraft(kind: String): QueryResult<Long> {
    val result = driver.execute(-727025046, "DELETE FROM draft WHERE kind = ?", 1) {
          bindString(0, kind)
        }
    notifyQueries(-727025046) { emit ->
      emit("draft")
    }
    return result
  }

  /**
   * OR REPLACE deletes any row that conflicts and inserts the new one, so saving a page again
   * under an existing page_no replaces its JPEG instead of failing.
   */
  public fun insertReceiptPage(page_no: Long?, jpeg: ByteArray): QueryResult<Long> {
    val result = driver.execute(1455530274, "INSERT OR REPLACE INTO receipt_page(page_no, jpeg) VALUES (?, ?)", 2) {
          bindLong(0, page_no)
          bindBytes(1, jpeg)
        }
    notifyQueries(1455530274) { emit ->
      emit("receipt_page")
    }
    return result
  }

  /**
   * Deletes every receipt page at once. No parameters are bound, so no binder lambda is passed.
   */
  public fun deleteReceiptPages(): QueryResult<Long> {
    val result = driver.execute(1941007235, "DELETE FROM receipt_page", 0)
    notifyQueries(1941007235) { emit ->
      emit("receipt_page")
    }
    return result
  }

  /**
   * The id is fixed at 1 in the SQL, which keeps this table at a single row that each call
   * overwrites, matching the id = 1 filter in selectInventoryCache.
   */
  public fun upsertInventoryCache(bytes: ByteArray, generated_at: Long): QueryResult<Long> {
    val result = driver.execute(-1502671519,
        """
        |INSERT INTO inventory_cache(id, bytes, generated_at) VALUES (1, ?, ?)
        |ON CONFLICT(id) DO UPDATE SET bytes = excluded.bytes, generated_at = excluded.generated_at
        """.trimMargin(), 2) {
          bindBytes(0, bytes)
          bindLong(1, generated_at)
        }
    notifyQueries(-1502671519) { emit ->
      emit("inventory_cache")
    }
    return result
  }

  /**
   * Adds an inventory operation. status, attempts and the error and conflict columns are not set
   * here, so they take the table's defaults; invPendingRows relies on new rows reading as
   * 'pending'.
   */
  public fun invEnqueue(
    client_ref: String,
    kind: String,
    payload: ByteArray,
    receipt_path: String?,
    depends_on: String?,
    origin: String?,
    created_at: Long,
  ): QueryResult<Long> {
    // OR IGNORE means that retrying an enqueue whose row conflicts with an existing one keeps the
    // original payload, status and attempts unchanged.
    val result = driver.execute(136381091,
        """
        |INSERT OR IGNORE INTO inventory_outbox(client_ref, kind, payload, receipt_path, depends_on, origin, created_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, client_ref)
          bindString(1, kind)
          bindBytes(2, payload)
          // Nullable values such as receipt_path, depends_on and origin are bound as they are, so
          // a null argument stores SQL NULL.
          bindString(3, receipt_path)
          bindString(4, depends_on)
          bindString(5, origin)
          bindLong(6, created_at)
        }
    notifyQueries(136381091) { emit ->
      emit("inventory_outbox")
    }
    return result
  }

  /**
   * Deletes the row for a client_ref whatever its status. This also drops a 'failed' or 'blocked'
   * row, not only a pending one.
   */
  public fun invAck(client_ref: String): QueryResult<Long> {
    val result = driver.execute(-1774619996, "DELETE FROM inventory_outbox WHERE client_ref = ?", 1) {
          bindString(0, client_ref)
        }
    notifyQueries(-1774619996) { emit ->
      emit("inventory_outbox")
    }
    return result
  }

  /**
   * Moves a row to 'failed', records the error and any conflicting item, and adds one to attempts
   * in the same statement. client_ref is the last parameter because its placeholder comes last, in
   * the WHERE clause.
   */
  public fun invMarkFailed(
    error_code: String?,
    error_message: String?,
    conflict_item_id: String?,
    conflict_item_name: String?,
    conflict_item_active: Long?,
    client_ref: String,
  ): QueryResult<Long> {
    val result = driver.execute(891943663,
        """
        |UPDATE inventory_outbox
        |SET status = 'failed',
        |    error_code = ?,
        |    error_message = ?,
        |    conflict_item_id = ?,
        |    conflict_item_name = ?,
        |    conflict_item_active = ?,
        |    attempts = attempts + 1
        |WHERE client_ref = ?
        """.trimMargin(), 6) {
          bindString(0, error_code)
          bindString(1, error_message)
          bindString(2, conflict_item_id)
          bindString(3, conflict_item_name)
          // conflict_item_active is a nullable Long; null clears the column and does not default
          // it to 0.
          bindLong(4, conflict_item_active)
          bindString(5, client_ref)
        }
    notifyQueries(891943663) { emit ->
      emit("inventory_outbox")
    }
    return result
  }

  /**
   * Changes only the status. Error, conflict and attempts values from earlier failures are left as
   * they are, and the row drops out of invPendingRows.
   */
  public fun invMarkBlocked(client_ref: String): QueryResult<Long> {
    val result = driver.execute(-1349365382, "UPDATE inventory_outbox SET status = 'blocked' WHERE client_ref = ?", 1) {
          bindString(0, client_ref)
        }
    notifyQueries(-1349365382) { emit ->
      emit("inventory_outbox")
    }
    return result
  }

  /**
   * Puts a row back in the pending queue and nulls every error and conflict column, so stale
   * failure details do not show on a row that is being retried. attempts is not reset, so earlier
   * tries still count.
   */
  public fun invMarkPending(client_ref: String): QueryResult<Long> {
    val result = driver.execute(-2010515163,
        """
        |UPDATE inventory_outbox
        |SET status = 'pending', error_code = NULL, error_message = NULL,
        |    conflict_item_id = NULL, conflict_item_name = NULL, conflict_item_active = NULL
        |WHERE client_ref = ?
        """.trimMargin(), 1) {
          bindString(0, client_ref)
        }
    notifyQueries(-2010515163) { emit ->
      emit("inventory_outbox")
    }
    return result
  }

  /**
   * Counts a try without changing status or error fields. A row at attempts 2 goes to 3 and stays
   * in whatever status it had.
   */
  public fun invBumpAttempts(client_ref: String): QueryResult<Long> {
    val result = driver.execute(-137307423, "UPDATE inventory_outbox SET attempts = attempts + 1 WHERE client_ref = ?", 1) {
          bindString(0, client_ref)
        }
    notifyQueries(-137307423) { emit ->
      emit("inventory_outbox")
    }
    return result
  }

  /**
   * Replaces a queued row's payload and its depends_on link together. Passing null for depends_on
   * removes the dependency.
   */
  public fun invRewritePayload(
    payload: ByteArray,
    depends_on: String?,
    client_ref: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1647187609, "UPDATE inventory_outbox SET payload = ?, depends_on = ? WHERE client_ref = ?", 3) {
          bindBytes(0, payload)
          bindString(1, depends_on)
          bindString(2, client_ref)
        }
    notifyQueries(-1647187609) { emit ->
      emit("inventory_outbox")
    }
    return result
  }

  /**
   * OR REPLACE lets a receipt's PDF be saved again under the same receipt_id, overwriting the old
   * bytes.
   */
  public fun insertReceiptFile(receipt_id: String, pdf: ByteArray): QueryResult<Long> {
    val result = driver.execute(1455240207, "INSERT OR REPLACE INTO receipt_file(receipt_id, pdf) VALUES (?, ?)", 2) {
          bindString(0, receipt_id)
          bindBytes(1, pdf)
        }
    notifyQueries(1455240207) { emit ->
      emit("receipt_file")
    }
    return result
  }

  /**
   * Removes one stored receipt PDF; listeners on receipt_file then see selectReceiptFile return no
   * row.
   */
  public fun deleteReceiptFile(receipt_id: String): QueryResult<Long> {
    val result = driver.execute(-907508259, "DELETE FROM receipt_file WHERE receipt_id = ?", 1) {
          bindString(0, receipt_id)
        }
    notifyQueries(-907508259) { emit ->
      emit("receipt_file")
    }
    return result
  }

  /**
   * Keeps event_id so that each execute, including re-runs triggered by snapshot_cache changes,
   * binds the same key.
   */
  private inner class SelectSnapshotQuery<out T : Any>(
    public val event_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Ties this query to the table name that upsertSnapshot passes to notifyQueries. If the names
     * differed, listeners would never be told to refresh.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("snapshot_cache", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("snapshot_cache", listener = listener)
    }

    /**
     * Both the outer mapper and this one are involved: the cursor mapper passed in at construction
     * converts rows, while this method only runs the SQL with event_id bound.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(553845420,
        """SELECT bytes FROM snapshot_cache WHERE event_id = ?""", mapper, 1) {
      bindString(0, event_id)
    }

    /**
     * Names the query by source and label, which helps when logging or debugging.
     */
    override fun toString(): String = "StewardDatabase.sq:selectSnapshot"
  }

  /**
   * Keeps user_id for re-runs. upsertAvatar and deleteAvatarsFetchedBefore both notify
   * avatar_cache, so either one refreshes observers of this query.
   */
  private inner class SelectAvatarQuery<out T : Any>(
    public val user_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("avatar_cache", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("avatar_cache", listener = listener)
    }

    /**
     * Selects avatar_id before bytes, matching the cursor indexes 0 and 1 that selectAvatar's
     * mapper reads.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1655769153,
        """SELECT avatar_id, bytes FROM avatar_cache WHERE user_id = ?""", mapper, 1) {
      bindString(0, user_id)
    }

    override fun toString(): String = "StewardDatabase.sq:selectAvatar"
  }

  /**
   * Keeps the draft kind being observed; upsertDraft and deleteDraft notify the draft table this
   * class listens on.
   */
  private inner class SelectDraftQuery<out T : Any>(
    public val kind: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("draft", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("draft", listener = listener)
    }

    /**
     * Binds kind as the only parameter; when no draft exists for that kind the cursor is empty.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(610252217, """SELECT bytes FROM draft WHERE kind = ?""", mapper, 1) {
      bindString(0, kind)
    }

    override fun toString(): String = "StewardDatabase.sq:selectDraft"
  }

  /**
   * Listens on inventory_outbox, which every inventory write notifies. Any enqueue, ack or status
   * change therefore re-runs this single-row lookup, even for other client_ref values.
   */
  private inner class InvRowByRefQuery<out T : Any>(
    public val client_ref: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("inventory_outbox", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("inventory_outbox", listener = listener)
    }

    /**
     * The column order here must match the fourteen cursor indexes read in invRowByRef; reordering
     * the SELECT list without changing the mapper would shift values into the wrong fields.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2127285703, 
        """
        |SELECT inventory_outbox.client_ref, inventory_outbox.kind, inventory_outbox.payload, inventory_outbox.receipt_path, inventory_outbox.depends_on, inventory_outbox.status, inventory_outbox.error_code, inventory_outbox.error_message, inventory_outbox.conflict_item_id, inventory_outbox.conflict_item_name, inventory_outbox.conflict_item_active, inventory_outbox.origin, inventory_outbox.attempts, inventory_outbox.created_at FROM inventory_outbox WHERE client_ref = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, client_ref)
    }

    override fun toString(): String = "StewardDatabase.sq:invRowByRef"
  }

  /**
   * Keeps receipt_id for re-runs triggered by insertReceiptFile or deleteReceiptFile, both of
   * which notify receipt_file.
   */
  private inner class SelectReceiptFileQuery<out T : Any>(
    public val receipt_id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("receipt_file", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("receipt_file", listener = listener)
    }

    /**
     * Reads only the pdf column, which selectReceiptFile's mapper takes from index 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(546425324,
        """SELECT pdf FROM receipt_file WHERE receipt_id = ?""", mapper, 1) {
      bindString(0, receipt_id)
    }

    override fun toString(): String = "StewardDatabase.sq:selectReceiptFile"
  }
}
