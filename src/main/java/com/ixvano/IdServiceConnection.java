package com.ixvano;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixvano.android.openidconnectsdk.auth.OIDCIdentificationActivity;

/**
 * The identification screen's connections to the ID-manager app's service: 0 the sign-in service, 1 the custom
 * one. Each hands its binding over and wakes the screen, on connect and on disconnect.
 */
public final class IdServiceConnection implements ServiceConnection {
    private final OIDCIdentificationActivity owner;
    private final int id;

    public IdServiceConnection(OIDCIdentificationActivity owner, int id) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (id == 0) {
            owner.authBinding = OidcAuthService.Stub.asInterface(service);
        } else {
            owner.dimBinding = IdManagerService.Stub.asInterface(service);
        }
        owner.bindLatch.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (id == 0) {
            owner.authBinding = null;
        } else {
            owner.dimBinding = null;
        }
        owner.bindLatch.countDown();
    }
}
