/*
 * Fills the owning activity's idManagerService when the custom binding connects and clears it on
 * disconnect, counting down bindLatch in both cases so awaitIdInduction, which waits on it,
 * resumes even when the connection drops.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixvano.IdManagerService;

public class EventServiceConnection
        implements ServiceConnection {
    private final AuthenticationActivity owner;
    public EventServiceConnection(AuthenticationActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        owner.idManagerService = IdManagerService.Stub.asInterface(service);
        owner.bindLatch.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.idManagerService = null;
        owner.bindLatch.countDown();
    }


}
