package com.ixvano;

import com.ixvano.android.openidconnectsdk.auth.AuthenticationActivity;

/** Sets the ID app up for the service; its answer comes to the screen's listener (onSettingsResult). */
public final class IdInstallRunnable implements Runnable {
    private final AuthenticationActivity activity;
    public final int flag;

    public IdInstallRunnable(AuthenticationActivity activity, int flag) {
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public void run() {
        if (activity.awaitIdManager() != 0) {
            activity.finishWithError();
        }
    }
}
