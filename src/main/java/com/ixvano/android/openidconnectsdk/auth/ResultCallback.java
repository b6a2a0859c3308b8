/*
 * Delivers a remote call's result code to the owning activity: onCode and onResult store the code
 * in resultCode and release resultLatch, which authenticate and awaitIdInduction wait on, while
 * the other three callbacks do nothing.
 */
package com.ixvano.android.openidconnectsdk.auth;

import com.ixvano.AuthCallbackStub;

public class ResultCallback
        extends AuthCallbackStub.Stub {
    private final AuthenticationActivity owner;

    public ResultCallback(AuthenticationActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onCode(int status, int code) {
        // The code is written before countDown, so the thread leaving await reads this value.
        owner.resultCode = code;
        owner.resultLatch.countDown();
    }

    @Override
    public void onStatus(int code, int flag, String result, String message1, String message2) {
    }
    @Override
    public void onEvent(int code, int flag, String result, boolean message1, boolean message2, boolean message3) {
    }

    @Override
    public void onResult(int status, int code, String result, String message) {
        owner.resultCode = code;
        owner.resultLatch.countDown();
    }
    @Override
    public void onNotify(int code, int flag, String result, String message1, String message2) {
    }


}
