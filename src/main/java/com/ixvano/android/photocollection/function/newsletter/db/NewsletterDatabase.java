package com.ixvano.android.photocollection.function.newsletter.db;

import androidx.compose.runtime.internal.StabilityInferred;

import com.ixvano.NewsletterDao;
import com.ixvano.RoomDatabase;

@StabilityInferred(parameters = 1)
public abstract class NewsletterDatabase extends RoomDatabase {
    public abstract NewsletterDao newsletterDao();
}
