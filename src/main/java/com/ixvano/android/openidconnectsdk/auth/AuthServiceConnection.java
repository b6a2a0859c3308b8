/*
 * Stores the auth service interface in the owning activity's oidcAuthService when the binding
 * connects and counts down bindLatch, which authenticate waits on before calling startAuth.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixvano.OidcAuthService;

public class AuthServiceConnection
        implements ServiceConnection {
    private final AuthenticationActivity owner;
    public AuthServiceConnection(AuthenticationActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        owner.oidcAuthService = OidcAuthService.Stub.asInterface(service);
        owner.bindLatch.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Counting down on disconnect too releases a waiting caller, with oidcAuthService left
        // null.
        owner.oidcAuthService = null;
        owner.bindLatch.countDown();
    }


}
