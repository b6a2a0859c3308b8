package com.ixvano;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixvano.android.openidconnectsdk.auth.IdAppAuthorizationActivity;

/**
 * The ID-app authorization screen's connections to the ID-manager app's service: 0 the sign-in service, 1 the custom
 * one. Each hands its binding over and wakes the screen, on connect and on disconnect.
 */
public final class ServiceConnectionAdapter implements ServiceConnection {
    private final IdAppAuthorizationActivity owner;
    private final int id;

    public ServiceConnectionAdapter(IdAppAuthorizationActivity owner, int id) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (id == 0) {
            owner.serviceProxy = OidcAuthService.Stub.asInterface(service);
        } else {
            owner.customServiceProxy = IdManagerService.Stub.asInterface(service);
        }
        owner.bindLatch.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (id == 0) {
            owner.serviceProxy = null;
        } else {
            owner.customServiceProxy = null;
        }
        owner.bindLatch.countDown();
    }
}
