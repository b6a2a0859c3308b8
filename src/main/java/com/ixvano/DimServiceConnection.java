package com.ixvano;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixvano.android.openidconnectsdk.auth.GetIdStatusActivity;

/** The ID-status screen's connection (0) to the ID-manager app's service: it hands the binding over and wakes the screen. */
public final class DimServiceConnection implements ServiceConnection {
    private final GetIdStatusActivity owner;
    public final int id;

    public DimServiceConnection(GetIdStatusActivity owner, int id) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        owner.serviceBinding = OidcAuthService.Stub.asInterface(service);
        owner.latch.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.serviceBinding = null;
        owner.latch.countDown();
    }
}
