/*
 * Defines the content database's schema and DAOs that read and write it directly through Room's
 * open helper and cursors. A device file becomes a base row plus a local row sharing one id; an
 * upload adds a cloud row under that id; operation rows track sync work per content. Foreign keys,
 * switched on at each open, make deleting a base row cascade to its local, cloud and operation
 * rows. Enums are stored as ordinals through ContentConverters and dates as UTC epoch seconds
 * through DateTimeConverter, and the int and rows helpers turn cursors into nullable ints and
 * lists.
 */
package com.ixvano

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import com.ixvano.android.photocollection.function.content.constants.MediaType
import com.ixvano.android.photocollection.function.content.db.ContentDatabase
import com.ixvano.android.photocollection.function.content.db.entity.OperationData
import com.ixvano.android.photocollection.function.content.db.entity.data.OperationError
import com.ixvano.android.photocollection.function.content.db.view.Content

/**
 * The open-helper delegate of [ContentDatabase]: `base` holds what every content has, `local` the device file of a
 * content, `cloud` its file id once uploaded, `album`/`album_relation` the albums, and `operation` the sync work.
 * `content_view` joins the first three.
 */
class ContentDatabaseOpenHelperDelegate(private val database: ContentDatabase) : RoomOpenHelper.Delegate(1) {
    /**
     * TABLES keeps insertion order, so base is created before the tables that reference it, and
     * the view comes after all the tables.
     */
    override fun createAllTables(db: SupportSQLiteDatabase) {
        TABLES.values.forEach { db.execSQL(it) }
        db.execSQL("CREATE VIEW IF NOT EXISTS `content_view` AS $VIEW")
    }

    /**
     * The view goes first, then the tables in map order; IF EXISTS lets this run when some or none
     * of them exist.
     */
    override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP VIEW IF EXISTS `content_view`")
        TABLES.keys.forEach { db.execSQL("DROP TABLE IF EXISTS `$it`") }
    }

    override fun onCreate(db: SupportSQLiteDatabase) {}

    override fun onOpen(db: SupportSQLiteDatabase) {
        db.execSQL("PRAGMA foreign_keys = ON")
        database.onDatabaseOpened(db)
    }

    /**
     * TableInfo.read gives no columns for a table that does not exist, so this catches missing
     * tables, not changed columns; the message lists them, e.g. [cloud, operation].
     */
    override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
        val missing = TABLES.keys.filter { TableInfo.read(db, it).columns.isEmpty() }
        return RoomOpenHelper.ValidationResult(missing.isEmpty(), "content tables missing: $missing")
    }

    private companion object {
        /**
         * local, cloud and operation use the base id as their own primary key, so a content has at
         * most one row in each; media_id is UNIQUE, so a device file maps to one content.
         * album_relation has no foreign keys, so its rows stay when a content is deleted.
         */
        val TABLES = linkedMapOf(
            "base" to "CREATE TABLE IF NOT EXISTS `base` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, " +
                "`name` TEXT NOT NULL, `size` INTEGER NOT NULL, `date_taken` INTEGER NOT NULL)",
            "local" to "CREATE TABLE IF NOT EXISTS `local` (`id` INTEGER PRIMARY KEY NOT NULL REFERENCES `base`(`id`) ON DELETE CASCADE, " +
                "`media_id` INTEGER NOT NULL UNIQUE, `uri` TEXT NOT NULL)",
            "cloud" to "CREATE TABLE IF NOT EXISTS `cloud` (`id` INTEGER PRIMARY KEY NOT NULL REFERENCES `base`(`id`) ON DELETE CASCADE, " +
                "`file_id` TEXT NOT NULL)",
            "album" to "CREATE TABLE IF NOT EXISTS `album` (`id` INTEGER PRIMARY KEY NOT NULL, `name` TEXT NOT NULL)",
            "album_relation" to "CREATE TABLE IF NOT EXISTS `album_relation` (`album_id` INTEGER NOT NULL, `content_id` INTEGER NOT NULL, " +
                "PRIMARY KEY(`album_id`, `content_id`))",
            "operation" to "CREATE TABLE IF NOT EXISTS `operation` (`id` INTEGER PRIMARY KEY NOT NULL REFERENCES `base`(`id`) ON DELETE CASCADE, " +
                "`type` INTEGER NOT NULL, `state` INTEGER NOT NULL, `error_trigger` INTEGER, `error_reason` INTEGER, `error_code` INTEGER)",
        )
        /**
         * The LEFT JOINs keep contents with no device file or no upload; their uri or file_id come
         * back as NULL.
         */
        const val VIEW = "SELECT base.id, base.type, base.name, base.size, base.date_taken, local.uri, cloud.file_id FROM base " +
            "LEFT JOIN local ON local.id = base.id LEFT JOIN cloud ON cloud.id = base.id"
    }
}

/** Room converters of the content enums: each is stored as its ordinal. */
class ContentConverters {
    /**
     * entries[value] throws IndexOutOfBoundsException for an ordinal past the last entry, and
     * reordering an enum changes what stored rows mean.
     */
    fun toMediaType(value: Int): MediaType = MediaType.entries[value]
    fun toType(value: Int): OperationData.Type = OperationData.Type.entries[value]
    fun toState(value: Int): OperationData.State = OperationData.State.entries[value]
}

/**
 * Finds the column by name, throwing IllegalArgumentException when the cursor lacks it, and turns
 * SQL NULL into a Kotlin null.
 */
private fun Cursor.int(name: String): Int? = getColumnIndexOrThrow(name).let { if (isNull(it)) null else getInt(it) }

/**
 * Reads rows until moveToNext is false; use closes the cursor even when read throws, and a query
 * with no rows gives an empty list.
 */
private fun <T> RoomDatabase.rows(sql: String, args: Array<Any?>, read: (Cursor) -> T): List<T> =
    query(sql, args).use { cursor -> generateSequence { if (cursor.moveToNext()) read(cursor) else null }.toList() }

/** The cached cloud list, which the upload does not use. */
class CacheDao(@JvmField val database: RoomDatabase)

/** The albums, which the upload does not use. */
class AlbumDao {
    @JvmField var converters: ContentConverters? = null
    @JvmField var database: RoomDatabase? = null
    @JvmField var insertAdapter: DaoInsertAdapter? = null
    @JvmField var updateAdapter: DaoUpdateAdapter? = null
    @JvmField var sharedStatement: DaoSharedStatement? = null
}

/** The contents of each album, which the upload does not use. */
class AlbumRelationDao {
    @JvmField var converters: ContentConverters? = null
    @JvmField var database: RoomDatabase? = null
}

/** The album DAO's statements, which nothing runs yet. */
class DaoInsertAdapter(dao: Any, database: RoomDatabase, table: Int)
class DaoUpdateAdapter(dao: Any, database: RoomDatabase, table: Int)
class DaoSharedStatement(database: RoomDatabase, table: Int)

/** The device files (`base` + `local`) and their uploads (`cloud`). */
class ContentDao(@JvmField val database: RoomDatabase) {
    /** Records the device file [mediaId] once: its new content id, or null when it is recorded already. */
    fun addLocal(mediaId: Long, uri: String, content: Content): Long? = database.runInTransaction<Long?> {
        // Inside runInTransaction, so the duplicate check and both inserts commit together or not
        // at all.
        val db = database.openHelper.writableDatabase
        // A media_id already in local returns null before any write, so a second call does not run
        // into the UNIQUE constraint.
        if (database.rows("SELECT id FROM local WHERE media_id = ?", arrayOf(mediaId)) { it.getLong(0) }.isNotEmpty()) return@runInTransaction null
        // base's AUTOINCREMENT id becomes the local row's primary key, which links the two rows.
        val id = db.insert("base", SQLiteDatabase.CONFLICT_ABORT, ContentValues().apply {
            put("type", content.type.ordinal)
            put("name", content.name)
            put("size", content.size)
            // Stored as UTC epoch seconds, e.g. 2020-01-01T00:00 becomes 1577836800.
            put("date_taken", DateTimeConverter.fromLocalDateTime(content.dateTaken))
        })
        db.insert("local", SQLiteDatabase.CONFLICT_ABORT, ContentValues().apply {
            put("id", id)
            put("media_id", mediaId)
            put("uri", uri)
        })
        // The lambda's last expression is the transaction's result, so the caller gets the new id.
        id
    }

    /**
     * cloud's primary key is the content id, so CONFLICT_REPLACE lets a second upload overwrite
     * the earlier file_id; an id with no base row breaks the foreign key.
     */
    fun setUploaded(id: Long, fileId: String) = database.runInTransaction {
        database.openHelper.writableDatabase.insert("cloud", SQLiteDatabase.CONFLICT_REPLACE, ContentValues().apply {
            put("id", id)
            put("file_id", fileId)
        })
    }
}

/** The sync work on each content (`operation`). */
class OperationDao(@JvmField val database: RoomDatabase) {
    private val converters = ContentConverters()

    /**
     * CONFLICT_IGNORE leaves an existing operation row for the same id untouched. type is written
     * only here; update writes just the columns from values.
     */
    fun add(operation: OperationData) = database.runInTransaction {
        database.openHelper.writableDatabase.insert("operation", SQLiteDatabase.CONFLICT_IGNORE, values(operation).apply {
            put("id", operation.id)
            put("type", operation.type.ordinal)
        })
    }

    /**
     * Stores the operation's state and error if it is still in state [from]: false when it is not (stopped, or
     * taken already), so that a stop and the upload do not overwrite each other.
     */
    fun update(operation: OperationData, from: OperationData.State): Boolean = database.runInTransaction<Boolean> {
        // Matching on the old state makes this a compare-and-set: one row changes only while it
        // still holds from; if a stop has moved it first, no row changes and false comes back.
        database.openHelper.writableDatabase.update("operation", SQLiteDatabase.CONFLICT_ABORT, values(operation),
            "id = ? AND state = ?", arrayOf<Any>(operation.id, from.ordinal)) == 1
    }

    fun getAll(): List<OperationData> = database.rows("SELECT * FROM operation ORDER BY id", emptyArray(), ::read)

    /**
     * Filters in memory over getAll, so each call reads the whole table; with no states given
     * nothing matches and the list is empty.
     */
    fun get(type: OperationData.Type, vararg states: OperationData.State): List<OperationData> =
        getAll().filter { it.type == type && it.state in states }

    /**
     * With no error, all three error columns are written as NULL, which clears an earlier error.
     */
    private fun values(operation: OperationData) = ContentValues().apply {
        put("state", operation.state.ordinal)
        put("error_trigger", operation.error?.trigger?.ordinal)
        put("error_reason", operation.error?.reason?.ordinal)
        put("error_code", operation.error?.code)
    }

    /**
     * type and state are NOT NULL in the schema, so their !! holds.
     */
    private fun read(cursor: Cursor) = OperationData(
        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
        converters.toType(cursor.int("type")!!),
        converters.toState(cursor.int("state")!!),
        cursor.int("error_reason")?.let {
            // An error is rebuilt only when error_reason is set; error_trigger must then be set
            // too or !! throws, and a NULL error_code reads back as 0.
            OperationError(OperationError.Trigger.entries[cursor.int("error_trigger")!!], OperationError.Reason.entries[it], cursor.int("error_code") ?: 0)
        },
    )
}

/** The joined list of contents (`content_view`). */
class ViewDao(@JvmField val database: RoomDatabase) {
    private val converters = ContentConverters()

    /**
     * One placeholder per id keeps the ids bound as arguments, e.g. [3, 7] gives IN (?,?); ids
     * with no row are left out, so the list can be shorter than ids. A NULL uri, a content with no
     * device file, becomes an empty string.
     */
    fun get(ids: List<Long>): List<Content> = database.rows(
        "SELECT * FROM content_view WHERE id IN (${ids.joinToString(",") { "?" }}) ORDER BY id", ids.toTypedArray<Any?>()) { cursor ->
        Content(
            converters.toMediaType(cursor.int("type")!!),
            cursor.getString(cursor.getColumnIndexOrThrow("name")),
            cursor.getLong(cursor.getColumnIndexOrThrow("size")),
            DateTimeConverter.toLocalDateTime(cursor.getLong(cursor.getColumnIndexOrThrow("date_taken")))!!,
            cursor.getLong(cursor.getColumnIndexOrThrow("id")),
            cursor.getString(cursor.getColumnIndexOrThrow("uri")).orEmpty(),
        )
    }
}
