/*
 * Public entry to the database: the companion exposes the schema and builds instances through
 * extensions in the shared package, adding a queries object to transaction support.
 */
package app.caltetor.stwrd.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.caltetor.stwrd.db.shared.newInstance
import app.caltetor.stwrd.db.shared.schema

interface StewardDatabase : Transacter {
  val stewardDatabaseQueries: StewardDatabaseQueries

  companion object {
    val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = StewardDatabase::class.schema

    operator fun invoke(driver: SqlDriver): StewardDatabase =
        StewardDatabase::class.newInstance(driver)

    /**
     * Lists every table Schema.create makes, alphabetically, and has to be edited by hand when a
     * table is added.
     */
    fun allTableNames(): List<String> = listOf("avatar_cache", "draft", "inventory_cache", "inventory_outbox", "outbox", "receipt_file", "receipt_page", "snapshot_cache")
  }
}
