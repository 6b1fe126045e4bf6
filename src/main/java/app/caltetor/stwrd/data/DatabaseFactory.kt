/*
 * Opens the app's SQLite database file through SQLDelight's Android driver, which builds the
 * schema when the file is new, and wraps that driver in the generated database class.
 */
package app.caltetor.stwrd.data

import android.content.Context
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import app.caltetor.stwrd.db.StewardDatabase

/** Creates the [StewardDatabase] on the Android SQLite driver. */
class DatabaseFactory(private val context: Context) {

    fun create(): StewardDatabase {
        // Each call builds a separate driver over the same file.
        val driver = AndroidSqliteDriver(
            schema = StewardDatabase.Schema,
            context = context.applicationContext,
            name = DB_FILE_NAME,
        )
        return StewardDatabase(driver)
    }

    companion object {
        private const val DB_FILE_NAME = "steward.db"
    }
}
