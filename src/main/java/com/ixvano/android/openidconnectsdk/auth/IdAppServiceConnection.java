/*
 * Receives bind callbacks for the OidcAuthService binding made by bindIdAppService and reports
 * them on the owning activity's idAppService field.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ixvano.AppLogger;
import com.ixvano.OidcAuthService;

public class IdAppServiceConnection implements ServiceConnection {

    private final OIDCBaseActivity owner;

    public IdAppServiceConnection(OIDCBaseActivity owner) {
        this.owner = owner;
    }

    /**
     * Serviceとの接続が完了した時に呼び出されます。
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        AppLogger.log("mIdAppServiceConnection.onServiceConnected");

        // The proxy is published before countDown, so a thread returning from serviceLatch.await
        // sees it; a disconnect instead leaves the field null, and a waiter is released in both
        // cases.
        owner.idAppService = OidcAuthService.Stub.asInterface(service);
        owner.serviceLatch.countDown();
    }

    /**
     * Serviceとの接続が切断された時に呼び出されます。
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // サービスとの接続が切断された原因を見てリトライする場合はここにロジックを追加
        AppLogger.log("mIdAppServiceConnection.onServiceDisconnected");
        owner.idAppService = null;
        owner.serviceLatch.countDown();
    }
}
