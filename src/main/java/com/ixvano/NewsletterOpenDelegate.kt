/*
 * Tells Room how to create, drop, open and check the newsletter table of NewsletterDatabase. On
 * open, the database is passed on to NewsletterDatabase.onDatabaseOpened.
 */
package com.ixvano

import androidx.room.RoomOpenHelper
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import com.ixvano.android.photocollection.function.newsletter.db.NewsletterDatabase

/** The open-helper delegate of [NewsletterDatabase]: the `newsletter` table's schema. */
class NewsletterOpenDelegate(private val database: NewsletterDatabase, version: Int) : RoomOpenHelper.Delegate(version) {
    override fun createAllTables(db: SupportSQLiteDatabase) {
        // AUTOINCREMENT keeps SQLite from reusing the id of a deleted row, and those ids also
        // serve as the messages' notification ids.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `newsletter` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`message_id` TEXT NOT NULL, `service` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, " +
                "`expiration_date` INTEGER, `title` TEXT NOT NULL, `message` TEXT NOT NULL, `state` INTEGER NOT NULL, " +
                "`url` TEXT, `app_control` INTEGER)"
        )
    }

    override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `newsletter`")
    }

    override fun onCreate(db: SupportSQLiteDatabase) {}

    override fun onOpen(db: SupportSQLiteDatabase) {
        database.onDatabaseOpened(db)
    }

    override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        // Only column names are compared, as a set; types and NOT NULL are not checked. COLUMNS
        // must change whenever createAllTables does, or validation fails.
        val found = TableInfo.read(db, "newsletter").columns.keys
        return RoomOpenHelper.ValidationResult(found == COLUMNS, "newsletter columns: expected $COLUMNS, found $found")
    }

    private companion object {
        val COLUMNS = setOf("id", "message_id", "service", "timestamp", "expiration_date", "title", "message", "state", "url", "app_control")
    }
}
