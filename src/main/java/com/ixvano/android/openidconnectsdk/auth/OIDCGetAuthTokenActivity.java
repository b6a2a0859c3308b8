/*
 * Asks the bound app service for an auth token with the inherited service key and session
 * parameter, passing a callback built with argument 2. finishWithToken hands errorCode and the
 * token back as the activity result.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Intent;
import android.os.RemoteException;

import com.ixvano.ActivityHelper;
import com.ixvano.AuthResultCallback;
import com.ixvano.DebugLog;

public class OIDCGetAuthTokenActivity extends OIDCBaseActivity {
    public static final int authTokenCode = 0;

    public final AuthResultCallback resultCallback = new AuthResultCallback(this, 2);

    @Override
    public final int getErrorMessage(final int code) {
        return ActivityHelper.getErrorMessage(this, code);
    }

    @Override
    public final synchronized int runAuthRequest() throws RemoteException {
        return appService.getAuthToken(serviceKey, sessionParam, resultCallback);
    }

    /**
     * Uses RESULT_OK even when errorCode reports a failure; the token extra may then hold whatever
     * value the caller passed.
     */
    public final void finishWithToken(final int errorCode, final String token) {
        DebugLog.logDebug();
        final Intent intent = new Intent();
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("auth_token_key", token);
        setResult(RESULT_OK, intent);
        finish();
    }
}
