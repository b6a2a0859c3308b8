/*
 * Reads and writes the newsletter table directly through Room's database and open helper, with
 * each write in a transaction. read maps rows to Newsletter by column name, and values maps them
 * back. NewsletterConverters stores the two enums as ordinals, so reordering those enums would
 * change what stored rows mean.
 */
package com.ixvano

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.lifecycle.LiveData
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import com.ixvano.android.photocollection.function.newsletter.db.entity.Newsletter

/** Room converters of the newsletter enums: each is stored as its ordinal. */
class NewsletterConverters {
    @TypeConverter
    fun toService(value: Int?): Newsletter.Service? = value?.let { Newsletter.Service.entries.getOrNull(it) }

    @TypeConverter
    fun fromService(service: Newsletter.Service): Int = service.ordinal

    @TypeConverter
    fun toState(value: Int?): Newsletter.State? = value?.let { Newsletter.State.entries.getOrNull(it) }

    @TypeConverter
    fun fromState(state: Newsletter.State): Int = state.ordinal
}

/** The DAO of the `newsletter` table, kept by hand like the database's `_Impl`. */
class NewsletterDao(@JvmField val roomDatabase: RoomDatabase) {
    @JvmField
    val converters = NewsletterConverters()

    /** Every stored message, newest first; updated whenever the table changes. */
    fun getNewsletters(): LiveData<List<Newsletter>> =
        roomDatabase.invalidationTracker.createLiveData(arrayOf("newsletter"), false) {
            // The query runs again each time the table is invalidated while the LiveData is
            // observed. Rows with equal timestamps are ordered by the larger id first.
            roomDatabase.query("SELECT * FROM newsletter ORDER BY timestamp DESC, id DESC", null).use { cursor ->
                generateSequence { if (cursor.moveToNext()) read(cursor) else null }.toList()
            }
        }

    fun insert(newsletter: Newsletter): Long = roomDatabase.runInTransaction<Long> {
        // With CONFLICT_REPLACE, a row with the same id is replaced. The row id returned is
        // written back into the object.
        roomDatabase.openHelper.writableDatabase.insert("newsletter", SQLiteDatabase.CONFLICT_REPLACE, values(newsletter))
            .also { newsletter.id = it }
    }

    fun update(newsletter: Newsletter) = roomDatabase.runInTransaction {
        roomDatabase.openHelper.writableDatabase.update("newsletter", SQLiteDatabase.CONFLICT_REPLACE,
            values(newsletter), "id = ?", arrayOf(newsletter.id))
    }

    fun delete(newsletters: List<Newsletter>) = roomDatabase.runInTransaction {
        // All deletes share one transaction, so they take effect together or not at all. An empty
        // list runs none.
        newsletters.forEach { roomDatabase.openHelper.writableDatabase.delete("newsletter", "id = ?", arrayOf(it.id)) }
    }

    private fun values(newsletter: Newsletter) = ContentValues().apply {
        // An id of 0 is left out, so the table's AUTOINCREMENT picks the id on insert.
        if (newsletter.id != 0L) put("id", newsletter.id)
        put("message_id", newsletter.messageId)
        put("service", converters.fromService(newsletter.service))
        put("timestamp", DateTimeConverter.fromLocalDateTime(newsletter.timestamp))
        put("expiration_date", DateTimeConverter.fromLocalDateTime(newsletter.expirationDate))
        put("title", newsletter.title)
        put("message", newsletter.message)
        put("state", converters.fromState(newsletter.state))
        put("url", newsletter.url)
        put("app_control", newsletter.appControl)
    }

    private fun read(cursor: Cursor): Newsletter {
        fun column(name: String) = cursor.getColumnIndexOrThrow(name)
        // Turns SQL NULL into null rather than the 0 that getLong would return.
        fun long(name: String) = column(name).let { if (cursor.isNull(it)) null else cursor.getLong(it) }
        // service, state and timestamp are required: a null or unknown value makes its !! throw.
        // The id is set after construction, from the id column.
        return Newsletter(
            cursor.getString(column("message_id")),
            converters.toService(long("service")?.toInt())!!,
            DateTimeConverter.toLocalDateTime(long("timestamp"))!!,
            DateTimeConverter.toLocalDateTime(long("expiration_date")),
            cursor.getString(column("title")),
            cursor.getString(column("message")),
            converters.toState(long("state")?.toInt())!!,
            column("url").let { if (cursor.isNull(it)) null else cursor.getString(it) },
            long("app_control")?.toInt(),
        ).also { it.id = cursor.getLong(column("id")) }
    }
}
