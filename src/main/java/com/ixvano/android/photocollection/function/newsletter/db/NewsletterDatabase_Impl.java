/*
 * Implements the newsletter Room database: it builds the SQLite open helper around a
 * NewsletterOpenDelegate, sets up change tracking for the single `newsletter` table, and hands out
 * one shared NewsletterDao. clearAllTables empties that table inside a transaction, then
 * checkpoints the write-ahead log and vacuums once the transaction is closed. No type converters,
 * auto-migration specs or auto-migrations are declared, so Room gets empty collections for each.
 */
package com.ixvano.android.photocollection.function.newsletter.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.ixvano.NewsletterDao;
import com.ixvano.NewsletterOpenDelegate;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NewsletterDatabase_Impl extends NewsletterDatabase {
  /**
   * Volatile so the unlocked first read in newsletterDao sees a fully constructed DAO published by
   * another thread.
   */
  public volatile NewsletterDao newsletterDaoInstance;

  @Override
  public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // RoomOpenHelper routes create, upgrade and open events to the delegate and receives two
    // identity hash strings, which Room compares with those stored in an existing database.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new NewsletterOpenDelegate(this, 2), "37c674389e5a3eaa0121fa0b68a84720", "64eff3d06bce48de5a1add56d3f7a8f3");
    Intrinsics.checkNotNullParameter(config.context, "context");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = new SupportSQLiteOpenHelper.Configuration.Builder(config.context);
    _sqliteConfigBuilder.name(config.name);
    // The configured factory builds the real helper for the database file `config.name`, with
    // RoomOpenHelper as its callback.
    return config.sqliteOpenHelperFactory.create(_sqliteConfigBuilder.callback(_openCallback).build());
  }

  @Override
  public final InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no shadow tables or views, so invalidation covers only
    // the `newsletter` table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "newsletter");
  }

  @Override
  public final void clearAllTables() {
    // Room rejects this call on the main thread because the delete and VACUUM below block on disk
    // I/O.
    assertNotMainThread();
    final SupportSQLiteDatabase _db = getOpenHelper().getWritableDatabase();
    try {
      beginTransaction();
      _db.execSQL("DELETE FROM `newsletter`");
      setTransactionSuccessful();
    } finally {
      // The transaction must end before the checkpoint, and VACUUM fails inside a transaction, so
      // it is skipped if an outer transaction is still open on this connection.
      endTransaction();
      // Checkpoint the WAL and reclaim space once outside the transaction
      (Integer.parseInt("0") != 0 ? null : _db.query("PRAGMA wal_checkpoint(FULL)")).close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The DAO is listed with an empty converter list because it needs no type converters.
    _typeConvertersMap.put(NewsletterDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  @Override
  public final Set getRequiredAutoMigrationSpecs() {
    final HashSet _autoMigrationSpecsSet = new HashSet();
    return _autoMigrationSpecsSet;
  }

  @Override
  public final List getAutoMigrations(final Map autoMigrationSpecsMap) {
    final List _autoMigrations = new ArrayList();
    return _autoMigrations;
  }

  @Override
  public final NewsletterDao newsletterDao() {
    // Lazily create the DAO with double-checked locking
    if (newsletterDaoInstance != null) {
      return newsletterDaoInstance;
    } else {
      synchronized(this) {
        // The second check under the lock keeps two threads that both saw null from building two
        // DAOs.
        if(newsletterDaoInstance == null) {
          newsletterDaoInstance = new NewsletterDao(this);
        }
        return newsletterDaoInstance;
      }
    }
  }
}
