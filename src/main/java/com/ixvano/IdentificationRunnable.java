package com.ixvano;

import android.os.RemoteException;

import com.ixvano.android.openidconnectsdk.auth.GetIdStatusActivity;

/** Identification off the main thread. 13: binds the ID-manager app's service and asks for the ID status. */
public final class IdentificationRunnable implements Runnable {
    private final GetIdStatusActivity owner;
    public final int id;

    public IdentificationRunnable(GetIdStatusActivity owner, int id) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public void run() {
        try {
            if (!owner.bindService() || owner.serviceBinding == null) {
                owner.finishWithError(-10999);
                return;
            }
            if (owner.serviceBinding.getIdStatus(owner.serviceKey, owner.id, owner.tokenStatusCode, owner.identificationTask) != 0) {
                owner.unbindService();
                owner.finishWithError(-10001);
            }
        } catch (InterruptedException | RemoteException e) {
            owner.unbindService();
            owner.finishWithError(-10999);
        }
    }
}
