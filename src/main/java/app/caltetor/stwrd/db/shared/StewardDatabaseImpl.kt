/*
 * Implements the database. The class joins one driver to transaction support and a queries object,
 * while the nested Schema builds the tables. create() makes all eight tables and the outbox index
 * at version 4 in one pass. migrate() brings an older file up through migrateInternal and runs
 * caller callbacks at given versions between steps. The table definitions in create() match those
 * in the migration steps, so a fresh file and an upgraded one end up with the same tables.
 */
package app.caltetor.stwrd.db.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.caltetor.stwrd.db.StewardDatabase
import app.caltetor.stwrd.db.StewardDatabaseQueries

/**
 * Internal, so code outside the module reaches it only through StewardDatabase(driver) and
 * newInstance.
 */
internal class StewardDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), StewardDatabase {
  /**
   * Built on the same driver passed to TransacterImpl, so its statements and this object's
   * transactions share one driver.
   */
  override val stewardDatabaseQueries: StewardDatabaseQueries = StewardDatabaseQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // migrateInternal adds every table except snapshot_cache and outbox, so a file at version 1 is
    // expected to hold those two already; raising this number needs a matching step there.
    override val version: Long
      get() = 4

    // Builds the current version directly, so no migration step runs after it on the same file.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE snapshot_cache (
          |  event_id     TEXT NOT NULL PRIMARY KEY,
          |  bytes        BLOB NOT NULL,
          |  generated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE outbox (
          |  client_ref TEXT NOT NULL PRIMARY KEY,
          |  event_id   TEXT NOT NULL,
          |  command    BLOB NOT NULL,
          |  created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE avatar_cache (
          |  user_id    TEXT NOT NULL PRIMARY KEY,
          |  avatar_id  TEXT NOT NULL,
          |  bytes      BLOB NOT NULL,
          |  fetched_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE draft (
          |  kind       TEXT NOT NULL PRIMARY KEY,
          |  bytes      BLOB NOT NULL,
          |  updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE receipt_page (
          |  page_no INTEGER NOT NULL PRIMARY KEY,
          |  jpeg    BLOB NOT NULL
          |)
          """.trimMargin(), 0)
      // The CHECK on the primary key allows only id 1, so the table holds at most one row.
      driver.execute(null, """
          |CREATE TABLE inventory_cache (
          |  id           INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
          |  bytes        BLOB NOT NULL,
          |  generated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // When an insert leaves them out, status becomes 'pending' and attempts 0; the nullable
      // columns stay null until set.
      driver.execute(null, """
          |CREATE TABLE inventory_outbox (
          |  client_ref           TEXT NOT NULL PRIMARY KEY,
          |  kind                 TEXT NOT NULL,
          |  payload              BLOB NOT NULL,
          |  receipt_path         TEXT,
          |  depends_on           TEXT,
          |  status               TEXT NOT NULL DEFAULT 'pending',
          |  error_code           TEXT,
          |  error_message        TEXT,
          |  conflict_item_id     TEXT,
          |  conflict_item_name   TEXT,
          |  conflict_item_active INTEGER,
          |  origin               TEXT,
          |  attempts             INTEGER NOT NULL DEFAULT 0,
          |  created_at           INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE receipt_file (
          |  receipt_id TEXT NOT NULL PRIMARY KEY,
          |  pdf        BLOB NOT NULL
          |)
          """.trimMargin(), 0)
      // Created after its table, since SQLite needs the table to exist first.
      driver.execute(null, "CREATE INDEX inventory_outbox_order ON inventory_outbox (created_at ASC)", 0)
      return QueryResult.Unit
    }

    // Callbacks whose afterVersion lies in oldVersion until newVersion run in ascending order
    // between steps. Example: old 1, new 4, one callback at 2: steps 1 and 2 run, then the
    // callback, then step 3.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // The version reached so far, so each call to migrateInternal starts where the previous one
      // stopped.
      var lastVersion = oldVersion
      // The filter is applied once, against oldVersion; a callback at newVersion or below
      // oldVersion is never run.
      callbacks.filter { it.afterVersion in lastVersion..<newVersion }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1L)
        callback.block(driver)
        lastVersion = callback.afterVersion + 1L
      }
      // Finishes the steps after the last callback, or all of them when no callback was in range.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }

    // Block k runs when oldVersion ≤ k < newVersion, so each step runs at most once per call, in
    // ascending order. Example: 2 to 4 skips block 1 and runs blocks 2 and 3.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ) {
      // These CREATE statements have no IF NOT EXISTS, so oldVersion must be accurate; SQLite
      // rejects a step whose tables already exist.
      if (oldVersion <= 1L && newVersion > 1L) {
        driver.execute(null, """
            |CREATE TABLE avatar_cache (
            |  user_id    TEXT NOT NULL PRIMARY KEY,
            |  avatar_id  TEXT NOT NULL,
            |  bytes      BLOB NOT NULL,
            |  fetched_at INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
      }
      if (oldVersion <= 2L && newVersion > 2L) {
        driver.execute(null, """
            |CREATE TABLE draft (
            |  kind       TEXT NOT NULL PRIMARY KEY,
            |  bytes      BLOB NOT NULL,
            |  updated_at INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE receipt_page (
            |  page_no INTEGER NOT NULL PRIMARY KEY,
            |  jpeg    BLOB NOT NULL
            |)
            """.trimMargin(), 0)
      }
      // Step 3 adds inventory_cache, inventory_outbox with its index, and receipt_file; the index
      // is created after its table.
      if (oldVersion <= 3L && newVersion > 3L) {
        driver.execute(null, """
            |CREATE TABLE inventory_cache (
            |  id           INTEGER NOT NULL PRIMARY KEY CHECK (id = 1),
            |  bytes        BLOB NOT NULL,
            |  generated_at INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE inventory_outbox (
            |  client_ref           TEXT NOT NULL PRIMARY KEY,
            |  kind                 TEXT NOT NULL,
            |  payload              BLOB NOT NULL,
            |  receipt_path         TEXT,
            |  depends_on           TEXT,
            |  status               TEXT NOT NULL DEFAULT 'pending',
            |  error_code           TEXT,
            |  error_message        TEXT,
            |  conflict_item_id     TEXT,
            |  conflict_item_name   TEXT,
            |  conflict_item_active INTEGER,
            |  origin               TEXT,
            |  attempts             INTEGER NOT NULL DEFAULT 0,
            |  created_at           INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE INDEX inventory_outbox_order ON inventory_outbox (created_at ASC)", 0)
        driver.execute(null, """
            |CREATE TABLE receipt_file (
            |  receipt_id TEXT NOT NULL PRIMARY KEY,
            |  pdf        BLOB NOT NULL
            |)
            """.trimMargin(), 0)
      }
    }
  }
}
