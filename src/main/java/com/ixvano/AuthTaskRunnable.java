package com.ixvano;

import com.ixvano.android.openidconnectsdk.auth.AuthenticationActivity;

/**
 * The sign-in steps that run on the screen's executor. 0 (after the settings) and 1 (pure authorization): sign in
 * through the ID app, then open its sign-in screen; 2: the ID induction, whose acceptance shows its dialog.
 */
public final class AuthTaskRunnable implements Runnable {
    private final AuthenticationActivity activity;
    private final int id;

    public AuthTaskRunnable(AuthenticationActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void run() {
        if (id == 2) {
            if (activity.awaitIdInduction() == 0) {
                activity.showDialog(true);
            } else {
                activity.finishWithError();
            }
            return;
        }
        int code = activity.authenticate();
        if (code == 0) {
            activity.authStarted = true;
            activity.launchIdAppActivity();
        } else {
            activity.setResultAndFinish(code);
        }
    }
}
