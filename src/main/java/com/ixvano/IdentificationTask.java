package com.ixvano;

import com.ixvano.android.openidconnectsdk.auth.GetIdStatusActivity;

/** The ID-manager app's answer to an identification request. 1: the ID status, which ends the ID-status screen. */
public final class IdentificationTask extends AuthCallbackStub.Stub {
    private final GetIdStatusActivity owner;
    private final int id;

    public IdentificationTask(GetIdStatusActivity owner, int id) {
        this.owner = owner;
        this.id = id;
    }

    @Override
    public void onEvent(int code, int flag, String result, boolean isDefault, boolean hasMsn, boolean authStatus) {
        owner.finishWithResult(code, result, isDefault, hasMsn, authStatus);
        owner.unbindService();
    }

    @Override public void onCode(int status, int code) { }
    @Override public void onStatus(int code, int flag, String result, String message1, String message2) { }
    @Override public void onResult(int status, int code, String result, String message) { }
    @Override public void onNotify(int code, int flag, String result, String message1, String message2) { }
}
