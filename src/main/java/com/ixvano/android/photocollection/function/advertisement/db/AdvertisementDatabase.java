/*
 * Abstract Room database whose generated subclass supplies the DAO for the advertisement table.
 */
package com.ixvano.android.photocollection.function.advertisement.db;

import androidx.compose.runtime.internal.StabilityInferred;

import com.ixvano.AdvertisementDao;
import com.ixvano.RoomDatabase;

@StabilityInferred(parameters = 1)
public abstract class AdvertisementDatabase extends RoomDatabase {
    public abstract AdvertisementDao getAdvertisementDao();
}
