/*
 * Stores the settings service interface in the owning activity when its binding connects, clears
 * it on disconnect, and counts down bindLatch either way, releasing awaitIdManager or
 * requestSettings, whichever is waiting.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixvano.SettingsService;

public class SettingsServiceConnection implements
        ServiceConnection {
    private final AuthenticationActivity owner;
    public SettingsServiceConnection(AuthenticationActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        owner.settingsService =
                SettingsService.Stub.asInterface(service);
        owner.bindLatch.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        owner.settingsService = null;
        owner.bindLatch.countDown();
    }
}
