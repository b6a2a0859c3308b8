package com.ixvano;

import com.ixvano.android.openidconnectsdk.auth.OIDCBaseActivity;

import java.util.concurrent.CountDownLatch;

/**
 * The start of an OIDC token or check screen, off the main thread: its request goes to the ID app's service, whose
 * answer ends the screen; a refused or failed request ends it with the error at once.
 */
public final class AuthStartTask implements Runnable {
    private final OIDCBaseActivity owner;

    public AuthStartTask(OIDCBaseActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.resultLatch = new CountDownLatch(1);
        int result = owner.registerService();
        if (result != 0) {
            owner.runOnUiThread(() -> owner.finishWithError(result));
        }
    }
}
