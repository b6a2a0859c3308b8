/*
 * Room database base class declaring getters for six DAOs, whose instances ContentDatabase_Impl
 * supplies. Once the open helper reports the database open, onDatabaseOpened keeps the handle and
 * starts change tracking. clearAllTables empties the six content tables in one transaction.
 */
package com.ixvano.android.photocollection.function.content.db;

import androidx.compose.runtime.internal.StabilityInferred;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.ixvano.AlbumDao;
import com.ixvano.AlbumRelationDao;
import com.ixvano.CacheDao;
import com.ixvano.ContentDao;
import com.ixvano.OperationDao;
import com.ixvano.ViewDao;

/**
 * クラウドから取得したコンテンツ一覧の永続化用DB
 */
@StabilityInferred(parameters = 1)
public abstract class ContentDatabase extends RoomDatabase {
    /**
     * キャッシュ一覧DAO
     */
    public abstract CacheDao getCacheDao();

    /**
     * コンテンツ一覧DAO
     */
    public abstract ContentDao getContentDao();

    /**
     * アルバム一覧DAO
     */
    public abstract AlbumDao getAlbumDao();

    /**
     * アルバムのコンテンツ一覧DAO
     */
    public abstract AlbumRelationDao getAlbumRelationDao();

    /**
     * ローカルコンテンツの操作一覧DAO
     */
    public abstract OperationDao getOperationDao();

    /**
     * キャッシュ一覧、ローカルファイル一覧、クラウド一覧の統合された一覧DAO
     */
    public abstract ViewDao getViewDao();

    /** Called by the open-helper delegate once the database is open: starts change tracking. */
    public void onDatabaseOpened(SupportSQLiteDatabase db) {
        // The handle is stored first so that the invalidation tracker, set up on the next line,
        // works against this open database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
    }

    @Override
    public void clearAllTables() {
        runInTransaction(() -> {
            // Relation tables are emptied first and base last. A delete with a null where-clause
            // removes every row, and because it runs in one transaction, a failure leaves all six
            // tables unchanged.
            for (String table : new String[]{"operation", "album_relation", "album", "cloud", "local", "base"}) {
                getOpenHelper().getWritableDatabase().delete(table, null, null);
            }
        });
    }
}
