/*
 * Starts an external identification screen in the ID manager package and passes its answer back to
 * its own caller. onCreate reads the auth type, open ID and service key and creates a random
 * session parameter, ending with -6010 when there is no open ID. onResume runs once per instance,
 * guarded by a flag that is kept across recreation: it checks whether the ID app is installed and
 * recent enough, ending with -6000 or -4001, and otherwise queues an IdentificationRunnable on a
 * single-thread executor. onActivityResult for request code 3 copies the returned error code and
 * check result, and forces -1 when the returned session parameter does not match. Bind and unbind
 * helpers manage two service connections through bound flags.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixvano.ActivityHelper;
import com.ixvano.DebugLog;
import com.ixvano.IdManagerService;
import com.ixvano.IdServiceConnection;
import com.ixvano.IdentificationRunnable;
import com.ixvano.IdentificationTask;
import com.ixvano.OidcAuthService;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OIDCIdentificationActivity extends Activity {
    public static final int identificationCode = 0;

    /**
     * The bound flags turn true only when bindService succeeds; unbinding clears each flag and its
     * binding.
     */
    public IdManagerService dimBinding;
    public boolean dimBound;
    public OidcAuthService authBinding;
    public boolean authBound;

    private static final String KEY_AUTH_TYPE = "authType";
    private static final String KEY_OPEN_ID = "OpenID";
    private static final String KEY_SESSION_PARAM = "sessionParam";
    private static final String KEY_SERVICE_KEY = "SERVICE_KEY";
    private static final String KEY_AUTH_STARTED = "authStarted";

    public int authType;
    public String openId = null;
    /**
     * A new random UUID on each fresh launch and restored after recreation; it is sent to the
     * external screen and must come back unchanged.
     */
    public String sessionParam;
    public String serviceKey;

    public CountDownLatch bindLatch;
    public CountDownLatch unbindLatch;

    /**
     * Created in onCreate and stopped with shutdownNow in onDestroy, which interrupts a queued or
     * running identification task.
     */
    public ExecutorService executor;

    /**
     * Stops onResume from starting identification twice; it is saved in the bundle so a recreated
     * activity does not start again.
     */
    public boolean authStarted = false;

    public int retryCount;

    public final IdServiceConnection authConnection =
            new IdServiceConnection(this, 0);

    public final IdentificationTask identificationTask =
            new IdentificationTask(this, 4);

    public final IdServiceConnection dimConnection =
            new IdServiceConnection(this, 1);

    /**
     * Binds through the application context to an explicit component plus a custom action. The
     * result is true only when bindService accepts the binding. A refusal or a SecurityException
     * returns false and leaves dimBound unchanged.
     */
    public final boolean bindDimService() {
        DebugLog.logDebug();
        final Intent serviceIntent = new Intent();
        serviceIntent.setClassName("com.ixvano.android.idmanager",
                "com.ixvano.android.idmanager.DimServiceAppService");
        serviceIntent.setAction("DimServiceAppServiceCustom");
        try {
            if (getApplicationContext().bindService(
                    serviceIntent,
                    dimConnection,
                    BIND_AUTO_CREATE)) {
                dimBound = true;
                return true;
            }
            DebugLog.logDebug();
        } catch (final SecurityException e) {
            DebugLog.logError();
        }
        return false;
    }

    /**
     * The same component as the dim binding but with no action set; the result rules are the same.
     */
    public final boolean bindAuthService() {
        DebugLog.logDebug();
        final Intent serviceIntent = new Intent();
        serviceIntent.setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService");
        try {
            if (getApplicationContext().bindService(
                    serviceIntent,
                    authConnection,
                    BIND_AUTO_CREATE)) {
                authBound = true;
                return true;
            }
            DebugLog.logDebug();
        } catch (final SecurityException e) {
            DebugLog.logError();
        }
        return false;
    }

    /**
     * Sends openIDCheckResult 0 next to the error, so callers get the same extras as on the normal
     * path, and always with RESULT_OK.
     */
    public final void finishWithError(final int errorCode) {
        DebugLog.logDebug();
        final Intent intent = new Intent();
        intent.putExtra("errorCode", errorCode);
        intent.putExtra("openIDCheckResult", 0);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns false if launching throws, for example ActivityNotFoundException when the target
     * activity cannot be resolved. The auth type is sent under AUTH_TYPE, a different key from the
     * authType key it was read from.
     */
    public final boolean startIdentification() {
        DebugLog.logDebug();
        boolean started = true;
        try {
            final Intent intent = new Intent();
            intent.setClassName("com.ixvano.android.idmanager",
                    "com.ixvano.android.idmanager.activity.OIDCIdenActivity");
            intent.setAction("android.intent.action.VIEW");
            intent.putExtra("AUTH_TYPE", this.authType);
            intent.putExtra(KEY_OPEN_ID, this.openId);
            intent.putExtra(KEY_SESSION_PARAM, this.sessionParam);
            intent.putExtra(KEY_SERVICE_KEY, this.serviceKey);
            // Request code 3 is handled in onActivityResult.
            startActivityForResult(intent, 3);
        } catch (Exception e) {
            DebugLog.logError();
            started = false;
        }
        return started;
    }

    /**
     * Unbinds through the same application context used to bind. Without a successful bind it
     * skips the call, so repeated calls do nothing.
     */
    public final void unbindAuthService() {
        DebugLog.logDebug();
        if (authBound) {
			getApplicationContext().unbindService(authConnection);
			authBinding = null;
			authBound = false;
		}
	}

    /**
     * Mirrors unbindAuthService for the dim connection and is safe to repeat.
     */
    public final void unbindDimService() {
        DebugLog.logDebug();
        if (dimBound) {
            getApplicationContext().unbindService(dimConnection);
            dimBinding = null;
            dimBound = false;
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        DebugLog.logDebug();
        // Other request codes are ignored, so no result is set for them.
        if (requestCode == 3) {
            // These defaults stay only when data exists but lacks the extras. With null data the
            // session check below replaces -4 with -1.
            int errorCode = -4; // default error code
            int checkResult = 0;
            String sessionParamCheck = null;
            // Parse response and pass to caller.
            if (data != null) {
                if (data.hasExtra("sessionParam")) {
                    sessionParamCheck = data.getStringExtra("sessionParam");
                }
                if (data.hasExtra("openIDCheckResult")) {
                    checkResult = data.getIntExtra("openIDCheckResult", 0);
                    DebugLog.logDebug();
                }
                if (data.hasExtra("errorCode")) {
                    errorCode = data.getIntExtra("errorCode", -4);
                    DebugLog.logDebug();
                }
            }
            // Validate response.
            if (!sessionParam.equals(sessionParamCheck)) {
                DebugLog.logWarning();
                errorCode = -1;
            }
            DebugLog.logDebug();

            DebugLog.logDebug();
            final Intent intent = new Intent();
            intent.putExtra("errorCode", errorCode);
            intent.putExtra("openIDCheckResult", checkResult);
            setResult(RESULT_OK, intent);
            finish();
        }
   }

    /**
     * Left empty so the back key cannot leave the screen while identification is in progress.
     */
    @Override
    public final void onBackPressed() {
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.registerActivity(this);
        // Created before the open ID check, so the early-finish path is still shut down in
        // onDestroy.
        executor = Executors.newSingleThreadExecutor();

        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            authType = intent.getIntExtra(KEY_AUTH_TYPE, -1);
            openId = intent.getStringExtra(KEY_OPEN_ID);
            sessionParam = UUID.randomUUID().toString();
            serviceKey = intent.getStringExtra(KEY_SERVICE_KEY);
        } else {
            // getInt has no default here, so a missing key gives 0 instead of the -1 used for the
            // intent.
            authType = savedInstanceState.getInt(KEY_AUTH_TYPE);
            openId = savedInstanceState.getString(KEY_OPEN_ID);
            sessionParam = savedInstanceState.getString(KEY_SESSION_PARAM);
            serviceKey = savedInstanceState.getString(KEY_SERVICE_KEY);
            authStarted = savedInstanceState.getBoolean(KEY_AUTH_STARTED, false);
        }

        // Calling finish() inside onCreate makes the framework skip onResume, so the install check
        // and the runnable never run.
        if (TextUtils.isEmpty(openId)) {
            DebugLog.logDebug();
            finishWithError(-6010);
            return;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        executor.shutdownNow();
        ActivityHelper.unregisterActivity(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (!authStarted) {
            authStarted = true;
            IdAppUtil.IdAppType idAppType = IdAppUtil.getIdAppType(this);
            IdAppUtil.IdAppInstallState techServiceInstallState = IdAppUtil.IdAppInstallState.INSTALLED;
            // Worked example: a pre-installed app at version 56999 needs an update and gives
            // -4001, while a CF app at 57000 is still below 1063000 and also gives -4001. Any
            // other installed type counts as INSTALLED.
            if (idAppType == IdAppUtil.IdAppType.NOT_INSTALLED) {
                techServiceInstallState = IdAppUtil.IdAppInstallState.NOT_INSTALLED;
            } else {
                long version = IdAppUtil.getPackageVersionCode(this, "com.ixvano.android.idmanager");
                if (idAppType == IdAppUtil.IdAppType.PRE_INSTALLED) {
                    if (version < 57000) {
                        techServiceInstallState = IdAppUtil.IdAppInstallState.NEEDUPDATE;
                    }
                } else if (idAppType == IdAppUtil.IdAppType.CF) {
                    if (version < 1063000) {
                        techServiceInstallState = IdAppUtil.IdAppInstallState.NEEDUPDATE;
                    }
                }
            }
            if (techServiceInstallState == IdAppUtil.IdAppInstallState.NOT_INSTALLED) {
                finishWithError(-6000);
            } else if (techServiceInstallState == IdAppUtil.IdAppInstallState.NEEDUPDATE) {
                finishWithError(-4001);
            } else {
                // The identification work runs off the main thread on the single-thread executor.
                executor.execute(new IdentificationRunnable(this, 18));
            }
        }
	}

	@Override
    public final void onSaveInstanceState(final Bundle outState) {
        // Saves all five values so that a recreated activity keeps its session parameter for the
        // response check and does not restart identification.
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_AUTH_TYPE, authType);
        outState.putString(KEY_SESSION_PARAM, sessionParam);
        outState.putString(KEY_OPEN_ID, openId);
        outState.putString(KEY_SERVICE_KEY, serviceKey);
        outState.putBoolean(KEY_AUTH_STARTED, authStarted);
    }
}
