package com.ixvano;

import android.app.AlertDialog;

import com.ixvano.android.openidconnectsdk.auth.AuthenticationActivity;
import com.ixvano.android.photocollection.R;

/**
 * The sign-in dialog on the main thread: the ID induction (sign in with the ID app, or cancel), or, when the ID app
 * is missing or too old, the notice to install or update it.
 */
public final class ShowDialogRunnable implements Runnable {
    private final AuthenticationActivity activity;
    private final boolean isNeedToInduction;

    public ShowDialogRunnable(AuthenticationActivity activity, boolean isNeedToInduction) {
        this.activity = activity;
        this.isNeedToInduction = isNeedToInduction;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false);
        if (isNeedToInduction) {
            activity.displayingIdInduction = true;
            builder.setMessage(R.string.SDK_ID_INDUCTION_MESSAGE)
                    .setPositiveButton(R.string.CMN_OK, (d, w) -> {
                        activity.displayingIdInduction = false;
                        activity.startIdInstall(false, AuthenticationActivity.UpdateExecutionIdInductionOIDCResultCode.EXECUTE.getValue());
                    })
                    .setNegativeButton(R.string.CMN_CLOSE, (d, w) -> activity.finishWithError());
        } else {
            builder.setMessage(R.string.SDK_ID_INSTALL_MESSAGE)
                    .setPositiveButton(R.string.CMN_CLOSE, (d, w) -> activity.finishWithError());
        }
        activity.dialog = builder.show();
    }
}
