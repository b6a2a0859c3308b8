/*
 * Reads an account ID from the launch intent or the restored state, then sends it with the
 * inherited service key and session parameter to the app service's checkDAccountId call in
 * runAuthRequest. The outcome comes back through finishWithResult, which puts errorCode and the
 * check result into the activity result. An empty ID ends the activity at once with -1 and the
 * NO_CHECK value.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixvano.ActivityHelper;
import com.ixvano.AuthResultCallback;
import com.ixvano.DebugLog;

public class OIDCCheckDAccountIDActivity extends OIDCBaseActivity {
    public static final int checkCode = 0;

    /**
     * Handed to the service in runAuthRequest; the second argument is 0 here, and 1, 2 and 3 in
     * the sibling activities.
     */
    public final AuthResultCallback resultCallback = new AuthResultCallback(this, 0);

    public String accountId;

    @Override
    public final int getErrorMessage(final int code) {
        return ActivityHelper.getErrorMessage(this, code);
    }

    @Override
    public final synchronized int runAuthRequest() throws RemoteException {
        return appService.checkDAccountId(serviceKey, accountId, sessionParam, resultCallback);
    }

    /**
     * The result code is always RESULT_OK, even on error, so the caller must read the errorCode
     * extra to tell success from failure.
     */
    public final void finishWithResult(final int errorCode, final int checkResult) {
        DebugLog.logDebug();
        final Intent intent = new Intent();
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("d_account_id_check_result", checkResult);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a fresh launch; after recreation the ID is read from the bundle
        // under the same key.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            accountId = intent.getStringExtra("d_account_id_key");
        } else {
            accountId = savedInstanceState
                    .getString("d_account_id_key");
        }
        // TextUtils.isEmpty treats both null and "" as missing.
        if (TextUtils.isEmpty(accountId)) {
            finishWithResult(-1, OIDCIDCheckResultCode.NO_CHECK.getValue());
        }
    }
}
