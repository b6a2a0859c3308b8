/*
 * Receives bind callbacks for the IdManagerService binding and reports them on the owning
 * activity's idAppCustomService field, storing a proxy built from the binder on connect and
 * clearing it on disconnect.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixvano.AppLogger;
import com.ixvano.IdManagerService;

public class IdAppCustomServiceConnection implements ServiceConnection {

    private final OIDCBaseActivity owner;

    public IdAppCustomServiceConnection(OIDCBaseActivity owner) {
        this.owner = owner;
    }

    /**
     * Serviceとの接続が完了した時に呼び出されます。
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        AppLogger.log("mIdAppServiceCustomConnection.onServiceConnected");

        owner.idAppCustomService = IdManagerService.Stub.asInterface(service);
        owner.serviceLatch.countDown();
    }

    /**
     * Serviceとの接続が切断された時に呼び出されます。
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // サービスとの接続が切断された原因を見てリトライする場合はここにロジックを追加
        AppLogger.log("mIdAppServiceCustomConnection.onServiceDisconnected");
        owner.idAppCustomService = null;
        // Counting down on a disconnect as well means a thread waiting on the owner's current
        // serviceLatch is always released, so after waking it must check idAppCustomService for
        // null.
        owner.serviceLatch.countDown();
    }
}
