/*
 * Runs one of three identification jobs on a background thread, chosen by id, casting owner to the
 * screen that job needs. Jobs 13 and 18 bind an ID-manager service and, on failure, unbind and
 * finish the screen with an error code; job 14 finishes with whatever code its sign-in call gave.
 * On success each job returns without finishing the screen, which then waits for the service's
 * answer or the ID app's screen. Job 18 waits on bindLatch, which the screen's service connection
 * counts down.
 */
package com.ixvano;

import android.os.RemoteException;

import com.ixvano.android.openidconnectsdk.auth.GetIdStatusActivity;
import com.ixvano.android.openidconnectsdk.auth.IdAppAuthorizationActivity;
import com.ixvano.android.openidconnectsdk.auth.OIDCIdentificationActivity;

import java.util.concurrent.CountDownLatch;

/**
 * Identification off the main thread. 13: binds the ID-manager app's service and asks for the ID status.
 * 14: registers the service key with the ID app (through the custom service for auth type 1), then opens the ID
 * app's authorization screen. 18: registers the service key, then the identification continues in its callback.
 */
public final class IdentificationRunnable implements Runnable {
    private final Object owner;
    public final int id;

    public IdentificationRunnable(Object owner, int id) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public void run() {
        // owner must match id, e.g. 13 needs a GetIdStatusActivity, or the cast throws
        // ClassCastException.
        switch (id) {
            case 13: idStatus((GetIdStatusActivity) owner); break;
            case 14: authorization((IdAppAuthorizationActivity) owner); break;
            case 18: identification((OIDCIdentificationActivity) owner); break;
            default: throw new IllegalArgumentException("Unknown task " + id);
        }
    }

    private static void idStatus(GetIdStatusActivity owner) {
        try {
            // A failed bind and a missing binding both count as not connected and end with -10999.
            if (!owner.bindService() || owner.serviceBinding == null) {
                owner.unbindService();
                owner.finishWithError(-10999);
                return;
            }
            // A non-zero answer means the request was refused (-10001); on zero the job returns
            // and the screen stays open.
            if (owner.serviceBinding.getIdStatus(owner.serviceKey, owner.id, owner.tokenStatusCode, owner.identificationTask) != 0) {
                owner.unbindService();
                owner.finishWithError(-10001);
            }
        } catch (InterruptedException | RemoteException e) {
            owner.unbindService();
            owner.finishWithError(-10999);
        }
    }

    private static void authorization(IdAppAuthorizationActivity owner) {
        // The result is fetched off the UI thread; finishing and starting the ID app's screen
        // happen on the UI thread, and a screen that cannot start ends with -999.
        int result = owner.authRequest.configuration.authType == 1 ? owner.authenticateViaCustomService() : owner.authenticateViaService();
        owner.runOnUiThread(() -> {
            if (result != 0) {
                owner.finishWithResult(result);
            } else if (!owner.startIdAppAuthActivity()) {
                owner.finishWithResult(-999);
            }
        });
    }

    private static void identification(OIDCIdentificationActivity owner) {
        try {
            // A fresh latch per attempt, made before binding so the connection's countDown cannot
            // arrive before it exists.
            owner.bindLatch = new CountDownLatch(1);
            if (owner.bindAuthService()) {
                owner.bindLatch.await();
                // A disconnect also counts the latch down but leaves authBinding null, which falls
                // through to the error path.
                if (owner.authBinding != null && owner.authBinding.startAuth(0, owner.serviceKey, owner.identificationTask) == 0) {
                    return;
                }
            }
        } catch (InterruptedException | RemoteException e) {
            DebugLog.logError();
        }
        // Reached on a failed bind, a null binding, a non-zero startAuth or an exception; the
        // early return is the only way to skip it.
        owner.unbindAuthService();
        owner.finishWithError(-999);
    }
}
