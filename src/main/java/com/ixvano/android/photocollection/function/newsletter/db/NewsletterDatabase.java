package com.ixvano.android.photocollection.function.newsletter.db;

import androidx.compose.runtime.internal.StabilityInferred;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.ixvano.NewsletterDao;

@StabilityInferred(parameters = 1)
public abstract class NewsletterDatabase extends RoomDatabase {
    public abstract NewsletterDao newsletterDao();

    /** Called by the open-helper delegate once the database is open: starts change tracking. */
    public void onDatabaseOpened(SupportSQLiteDatabase db) {
        mDatabase = db;
        internalInitInvalidationTracker(db);
    }
}
