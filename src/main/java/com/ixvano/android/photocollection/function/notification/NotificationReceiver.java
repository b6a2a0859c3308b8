/*
 * Handles the select-notification broadcast: it reads the `notification_id` int extra and passes a
 * valid id to RequestCode.selectNotification; it ignores other actions, a null intent and a
 * negative id.
 */
package com.ixvano.android.photocollection.function.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.compose.runtime.internal.StabilityInferred;

import com.ixvano.RequestCode;

@StabilityInferred(parameters = 1)
public final class NotificationReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action;
        Integer validId;
        if (intent != null && (action = intent.getAction()) != null && action.hashCode() == -234277362 && action.equals("com.ixvano.android.photocollection.notification.SELECT_NOTIFICATION")) {
            // A missing extra yields the default -1, which the negative check below turns into
            // null, so nothing is selected.
            int extraId = intent.getIntExtra("notification_id", -1);
            Integer notificationId = Integer.parseInt("0") != 0 ? null : extraId;
            if (Integer.parseInt("0") != 0) {
                validId = null;
            } else {
                // A negative id means the extra was missing
                if (notificationId.intValue() < 0) {
                    notificationId = null;
                }
                validId = notificationId;
            }
            // Only ids of zero or more reach here; for example, an extra of 5 calls
            // selectNotification(5).
            if (validId != null) {
                (Integer.parseInt("0") != 0 ? null : RequestCode.INSTANCE).selectNotification(validId.intValue());
            }
        }
    }
}
