/*
 * Handles a broadcast only when its "application" extra is "PHOTOCOLLECTION" and the SCLOUDSETTING
 * permission is declared by the CloudSet package with signature protection. In that case it passes
 * the intent to CloudSetRequestHandler tagged as CLOUD_SET, and otherwise it does nothing.
 */
package com.ixvano.android.photocollection.function.cloudset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;

import androidx.compose.runtime.internal.StabilityInferred;

import com.ixvano.CloudSetRequestHandler;
import com.ixvano.RequestOrigin;

import kotlin.jvm.internal.Intrinsics;

@StabilityInferred(parameters = 0)
public final class CloudSetRequestReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean fromCloudSet = false;
        if (context == null || intent == null) {
            return;
        }
        try {
            PermissionInfo permissionInfo = context.getPackageManager().getPermissionInfo("com.ixvano.android.permission.cloudset.SCLOUDSETTING", PackageManager.GET_META_DATA);
            // The condition is always false, so this always reads the "application" extra.
            String stringExtra = Integer.parseInt("0") != 0 ? null : intent.getStringExtra("application");
            if (Intrinsics.areEqual(stringExtra, "PHOTOCOLLECTION")) {
                // From API 28, getProtection returns only the base protection type. The raw
                // protectionLevel on older versions can include extra flags, which would fail the
                // equality check below.
                int protectionLevel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? permissionInfo.getProtection() : permissionInfo.protectionLevel;
                // Trust only a permission declared by the CloudSet app with signature protection
                if (Intrinsics.areEqual(permissionInfo.packageName, "com.ixvano.android.cloudset") && protectionLevel == PermissionInfo.PROTECTION_SIGNATURE) {
                    fromCloudSet = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The permission is not installed, so fromCloudSet stays false and the broadcast is
            // ignored.
            StringBuilder sb = new StringBuilder();
            sb.append("Not found permission = ");
            sb.append(Integer.parseInt("0") != 0 ? null : e.getLocalizedMessage());
            sb.toString();
        }
        if (fromCloudSet) {
            CloudSetRequestHandler.INSTANCE.handleRequest(context, intent, RequestOrigin.CLOUD_SET);
        }
    }
}
