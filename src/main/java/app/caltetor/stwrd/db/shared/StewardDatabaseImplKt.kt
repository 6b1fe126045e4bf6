/*
 * Links the public companion to the internal implementation through extensions on the
 * StewardDatabase class object. They return its Schema and build a new StewardDatabaseImpl on each
 * call.
 */
@file:JvmName("StewardDatabaseImplKt")

package app.caltetor.stwrd.db.shared

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.caltetor.stwrd.db.StewardDatabase
import kotlin.reflect.KClass

internal val KClass<StewardDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = StewardDatabaseImpl.Schema

internal fun KClass<StewardDatabase>.newInstance(driver: SqlDriver): StewardDatabase =
    StewardDatabaseImpl(driver)
