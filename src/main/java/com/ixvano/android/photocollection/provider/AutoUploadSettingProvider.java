/*
 * Exposes the auto-upload settings as a read-only content provider that returns a one-row cursor
 * for the `upload_state` path. query reads the login state from the application instance, the
 * backup options from AutoUploadSettings and the last upload date from UploadPreferences, and
 * encodes each as a number or string. delete and update report no rows changed, and insert and
 * getType return null, so callers can only read.
 */
package com.ixvano.android.photocollection.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.compose.runtime.internal.StabilityInferred;

import com.ixvano.UploadPreferences;
import com.ixvano.android.photocollection.common.PhotoCloudApplication;
import com.ixvano.android.photocollection.function.setting.AutoUploadSettings;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

@StabilityInferred(parameters = 0)
public final class AutoUploadSettingProvider extends ContentProvider {
    /**
     * Cursor column order; the row values below are added by name, so they must match these
     * strings.
     */
    public final List columnNames = CollectionsKt.listOf(new String[]{"login_state", "auto_backup", "backup_network", "backup_files", "backup_file_type", "backup_timing", "last_upload_date"});

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }

    @Override
    public final String getType(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues contentValues) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor.RowBuilder row;
        MatrixCursor cursor;
        boolean loggedIn;
        Intrinsics.checkNotNullParameter(uri, "uri");
        // A matcher is built on each query and accepts only this authority with the path
        // `upload_state`; any other URI returns null instead of a cursor.
        UriMatcher uriMatcher = new UriMatcher(-1);
        uriMatcher.addURI("com.ixvano.android.photocollection.uploadstateprovider", "upload_state", 1);
        if (uriMatcher.match(uri) != 1) {
            return null;
        }
        PhotoCloudApplication app = PhotoCloudApplication.Companion.getInstance();
        UploadPreferences uploadPreferences = app.getUploadPreferences();
        Object[] array = this.columnNames.toArray(new String[0]);
        MatrixCursor matrixCursor = new MatrixCursor((String[]) array);
        if (Integer.parseInt("0") != 0) {
            row = null;
            cursor = null;
        } else {
            row = matrixCursor.newRow();
            cursor = matrixCursor;
        }
        // Stored as 1 when logged in and 0 when logged out.
        Integer loginState = app.isLoggedIn() ? 1 : 0;
        if (Integer.parseInt("0") != 0) {
            loggedIn = true;
            loginState = null;
        } else {
            row.add("login_state", loginState);
            loggedIn = app.isLoggedIn();
        }
        // 0 = off, 1 = Wi-Fi only, 2 = any network
        int autoBackup = 0;
        // When logged out this stays 0 whatever the settings. When logged in with backup enabled,
        // Wi-Fi gives 1 and any other network type gives 2, so enabled plus All gives 2.
        if (loggedIn) {
            autoBackup = AutoUploadSettings.isEnabled() ? AutoUploadSettings.getNetworkType() == AutoUploadSettings.NetworkType.WiFi ? 1 : 2 : 0;
        }
        row.add("auto_backup", autoBackup);
        // These four flags are written whatever the login state. Each is 1 only for the named
        // option (All networks, every file on the device, photos only, charging only) and 0 for
        // anything else.
        row.add("backup_network", AutoUploadSettings.getNetworkType() == AutoUploadSettings.NetworkType.All ? 1 : 0);
        row.add("backup_files", AutoUploadSettings.getFileRange() == AutoUploadSettings.FileRange.AllFileInDevice ? 1 : 0);
        row.add("backup_file_type", AutoUploadSettings.getFileCategory() == AutoUploadSettings.FileCategory.OnlyPhoto ? 1 : 0);
        row.add("backup_timing", AutoUploadSettings.getTiming() == AutoUploadSettings.Timing.OnlyCharging ? 1 : 0);
        // An empty stored date is reported as null
        String lastUploadDate = null;
        if (app.isLoggedIn()) {
            String storedDate = uploadPreferences.lastUploadDatePreference.getValue().get();
            // The stored date is read only when logged in; an empty string becomes null, so
            // callers see null both when logged out and when no upload is recorded.
            lastUploadDate = storedDate.length() != 0 ? storedDate : null;
        }
        row.add("last_upload_date", lastUploadDate);
        return cursor;
    }

    @Override
    public final int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }
}
