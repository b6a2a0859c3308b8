/*
 * Implements the advertisement Room database. It wires the schema delegate and identity hashes
 * into the SQLite open helper, tracks changes to the single advertisement table, declares no
 * auto-migrations, and hands out one lazily created DAO. clearAllTables deletes every row in a
 * transaction, then checkpoints the write-ahead log and compacts the file.
 */
package com.ixvano.android.photocollection.function.advertisement.db;

import android.content.Context;

import com.ixvano.AdvertisementDao;
import com.ixvano.AdvertisementOpenHelperDelegate;
import com.ixvano.DatabaseConfiguration;
import com.ixvano.Intrinsics;
import com.ixvano.InvalidationTracker;
import com.ixvano.OpenHelperConfigurationBuilder;
import com.ixvano.RoomOpenHelper;
import com.ixvano.SupportSQLiteDatabase;
import com.ixvano.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AdvertisementDatabase_Impl extends AdvertisementDatabase {
    /**
     * Volatile so a DAO published by one thread inside the lock is fully visible to threads that
     * take the lock-free path in getAdvertisementDao.
     */
    public volatile AdvertisementDao _advertisementDao;

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        // Only the advertisement table is tracked, and the two maps are empty.
        return new InvalidationTracker(this, new HashMap<>(0), new HashMap<>(0), "advertisement");
    }

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // RoomOpenHelper runs the delegate's create and validation steps and checks the stored
        // schema hash against these two identity strings when the database opens.
        RoomOpenHelper _openCallback =
                new RoomOpenHelper(config, new AdvertisementOpenHelperDelegate(this, 0), "fcf26d7395585d25f796849e147ddbc6",
                        "fdce366701bc59896967179cf1edf016");
        Context context = config.context;
        // Throws at once if the configuration carries no context.
        Intrinsics.checkNotNullParameter(context, "context");
        OpenHelperConfigurationBuilder builder = new OpenHelperConfigurationBuilder(context);
        builder.name(config.name);
        OpenHelperConfigurationBuilder configuration = builder.callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(configuration);
    }

    @Override
    public final List getAutoMigrations(LinkedHashMap autoMigrationSpecs) {
        ArrayList autoMigrations = new ArrayList<>();
        return autoMigrations;
    }

    @Override
    public final Set getRequiredAutoMigrationSpecs() {
        HashSet autoMigrationSpecs = new HashSet<>();
        return autoMigrationSpecs;
    }

    @Override
    public final Map getRequiredTypeConverters() {
        HashMap typeConverters = new HashMap<>();
        // Declares that AdvertisementDao needs no type converters.
        typeConverters.put(AdvertisementDao.class, Collections.emptyList());
        return typeConverters;
    }

    @Override
    public final void clearAllTables() {
        // Room throws here when this is called on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // If the delete throws, endTransaction runs without a success mark and the delete is
            // rolled back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `advertisement`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint and vacuum run in finally, even after a failed delete. The checkpoint
            // moves WAL content into the main file, and VACUUM is skipped while a transaction is
            // still open because SQLite rejects it there.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public final AdvertisementDao getAdvertisementDao() {
        // Fast path without locking once the DAO exists.
        if (_advertisementDao != null) {
            return _advertisementDao;
        } else {
            synchronized(this) {
                // Checked again under the lock so that two threads arriving together create only
                // one DAO.
                if (_advertisementDao == null) {
                    _advertisementDao = new AdvertisementDao(this);
                }

                return _advertisementDao;
            }
        }
    }
}
