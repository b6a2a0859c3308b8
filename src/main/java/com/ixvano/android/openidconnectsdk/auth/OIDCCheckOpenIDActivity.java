/*
 * Reads an open ID from the launch intent or the restored state and sends it through the app
 * service's checkOpenId call, together with the inherited service key and session parameter.
 * finishWithResult returns errorCode and the check result to the caller. A missing open ID does
 * not produce a check result: it records session error -906 and finishes through the inherited
 * finishWithError with -999.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixvano.ActivityHelper;
import com.ixvano.AuthResultCallback;
import com.ixvano.DebugLog;

public class OIDCCheckOpenIDActivity extends OIDCBaseActivity {
    public static final int checkCode = 0;

    /**
     * Second argument 1, unlike the 0 used by the account ID check.
     */
    public final AuthResultCallback resultCallback = new AuthResultCallback(this, 1);

    public String openId;

    @Override
    public final int getErrorMessage(final int code) {
        return ActivityHelper.getErrorMessage(this, code);
    }

    @Override
    public final synchronized int runAuthRequest() throws RemoteException {
        return appService.checkOpenId(serviceKey, openId, sessionParam, resultCallback);
    }

    /**
     * Always reports RESULT_OK; the errorCode extra carries success or failure.
     */
    public final void finishWithResult(final int errorCode, final int checkResult) {
        DebugLog.logDebug();
        final Intent intent = new Intent();
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("open_id_check_result", checkResult);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == savedInstanceState) {
            final Intent intent = getIntent();
            openId = intent.getStringExtra("open_id_key");
        } else {
            openId = savedInstanceState.getString("open_id_key");
        }

        if (TextUtils.isEmpty(openId)) {
            DebugLog.logDebug();
            // Runs before the static setter, and its return value is not kept.
            AuthSession.getInstance(this);
            AuthSession.setErrorCode(-906);
            finishWithError(-999);
        }

    }
}
