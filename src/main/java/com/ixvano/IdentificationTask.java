package com.ixvano;

import com.ixvano.android.openidconnectsdk.auth.GetIdStatusActivity;
import com.ixvano.android.openidconnectsdk.auth.IdAppAuthorizationActivity;
import com.ixvano.android.openidconnectsdk.auth.OIDCIdentificationActivity;

/**
 * The ID-manager app's answer to an identification request. 1: the ID status, which ends the ID-status screen.
 * 2: the registration's result, which wakes the ID-app authorization screen. 4: the registration's result, after
 * which the identification screen opens the ID app's identification, or ends with the refusal.
 */
public final class IdentificationTask extends AuthCallbackStub.Stub {
    private final Object owner;
    private final int id;

    public IdentificationTask(Object owner, int id) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public void onEvent(int code, int flag, String result, boolean isDefault, boolean hasMsn, boolean authStatus) {
        if (id == 1) {
            GetIdStatusActivity screen = (GetIdStatusActivity) owner;
            screen.finishWithResult(code, result, isDefault, hasMsn, authStatus);
            screen.unbindService();
        }
    }

    @Override
    public void onCode(int status, int code) {
        if (id == 2) {
            IdAppAuthorizationActivity screen = (IdAppAuthorizationActivity) owner;
            screen.resultCode = code;
            screen.resultLatch.countDown();
        } else if (id == 4) {
            OIDCIdentificationActivity screen = (OIDCIdentificationActivity) owner;
            screen.unbindAuthService();
            screen.runOnUiThread(() -> {
                if (code != 0) {
                    screen.finishWithError(code);
                } else if (!screen.startIdentification()) {
                    screen.finishWithError(-999);
                }
            });
        }
    }

    @Override public void onStatus(int code, int flag, String result, String message1, String message2) { }
    @Override public void onResult(int status, int code, String result, String message) { }
    @Override public void onNotify(int code, int flag, String result, String message1, String message2) { }
}
