/*
 * Asks a separately installed ID app's service for an ID and its status, then returns the outcome
 * as intent extras. onCreate takes the ID, service key and token status code from the launch
 * intent, or from the saved bundle when the activity is recreated. It ends with -10998 if the
 * service key is empty. The first onResume checks that the ID app is installed and runs an
 * IdentificationRunnable on a single-thread executor. bindService and unbindService manage the
 * connection through the application context and block on a latch until the connection callback
 * arrives. Results leave through finishWithError or finishWithResult, and both use RESULT_OK.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixvano.ActivityHelper;
import com.ixvano.OidcAuthService;
import com.ixvano.DebugLog;
import com.ixvano.DimServiceConnection;
import com.ixvano.IdentificationRunnable;
import com.ixvano.IdentificationTask;
import com.ixvano.ResultIntent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>Gets the ID and its status from the ID App service.</p>
 * <p>
 * <p>Saves and restores its state across launches.</p>
 */
public class GetIdStatusActivity extends Activity {

    // Instance state variables
    public int appRequestId;
    /**
     * These three values come from the ID, SERVICE_KEY and TOKEN_STATUS_CODE extras, or from the
     * same keys in the saved bundle.
     */
    public String id;
    public String serviceKey;
    public String tokenStatusCode;

    /**
     * Makes onResume start identification only once. It is saved in the bundle, so recreation does
     * not start it again.
     */
    public boolean requestStarted = false;

    /**
     * Default for appRequestId when the bundle holds no value. A fresh start also sets
     * appRequestId to 0.
     */
    public static final int UNSET = 0;

    // Binding details
    public final DimServiceConnection serviceConnection =
            new DimServiceConnection(this, 0);
    /**
     * serviceBound records whether the last bind succeeded, so unbindService only unbinds a
     * connection that exists.
     */
    public OidcAuthService serviceBinding;
    public boolean serviceBound;
    /**
     * Replaced on each bind and waited on by bindService.
     */
    public CountDownLatch latch;

    // Executor for background tasks
    public ExecutorService executor;

    public final IdentificationTask identificationTask =
            new IdentificationTask(this, 1);

    /**
     * Binds to the ID App service and waits until the connection callback has arrived.
     *
     * @return whether the binding was successful
     */
    public final boolean bindService() throws InterruptedException {

        DebugLog.trace();

        // Each bind gets a fresh latch. await has no timeout, so this must run off the main
        // thread, where connection callbacks are delivered. A failed bind gets no callback, so it
        // does not wait.
        latch = new CountDownLatch(1);

        ResultIntent intent = new ResultIntent();
        // The service is named by an explicit package and class. The bind and the unbind both use
        // the application context, because Android requires the same context for both.
        intent.setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService");
        boolean successful = false;
        try {
            successful = getApplicationContext().bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
            // A SecurityException leaves serviceBound unchanged and makes the method return false.
            serviceBound = successful;
            if (!successful) {
                DebugLog.trace();
            }
        } catch (SecurityException e) {
            DebugLog.traceError();
        }
        if (successful) {
            latch.await();
        }

        return successful;
    }

    /**
     * Unbinds from the ID App service.
     */
    public final void unbindService() {

        DebugLog.trace();

        if (serviceBound) {
            getApplicationContext().unbindService(serviceConnection);
            serviceBinding = null;
            serviceBound = false;
        }
    }

    public final void finishWithError(int errorCode) {

        DebugLog.trace();

        ResultIntent intent = new ResultIntent(errorCode, 2);
        setResult(RESULT_OK, intent);
        finish();
    }

    public final void finishWithResult(int authStatus, String id, boolean idDflag, boolean hasMsn, boolean authStatusTier) {

        DebugLog.trace();

        // Most listed negative statuses map to -10000 plus the status, so -10 gives -10010 and -2
        // gives -10002. Status 3 passes through unchanged. Any other value, such as 0, gives
        // -10001.
        int errorCode;
        switch (authStatus) {
            case -10:
                errorCode = -10010;
                break;
            case 3:
                errorCode = 3;
                break;
            case -12:
                errorCode = -10012;
                break;
            case -2:
                errorCode = -10002;
                break;
            case -3:
                errorCode = -10003;
                break;
            default:
                errorCode = -10001;
        }

        ResultIntent intent = new ResultIntent();
        intent.putExtra("result", errorCode);
        intent.putExtra("id", id);
        intent.putExtra("isDefault", idDflag);
        intent.putExtra("hasMsn", hasMsn);
        // The authStatus extra carries the boolean authStatusTier, not the int status that was
        // mapped above.
        intent.putExtra("authStatus", authStatusTier);

        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        ActivityHelper.registerActivity(this);

        // A fresh start reads the launch intent, while a recreated instance restores every field,
        // including requestStarted.
        if (savedState == null) {
            // Normal start-up
            Intent startingIntent = getIntent();
            // New request
            appRequestId = 0;
            id = startingIntent.getStringExtra("ID");
            serviceKey = startingIntent.getStringExtra("SERVICE_KEY");
            tokenStatusCode = startingIntent.getStringExtra("TOKEN_STATUS_CODE");
        } else {
            // Restore
            appRequestId = savedState.getInt("APP_REQ_ID", UNSET);
            // misc
            id = savedState.getString("ID", null);
            serviceKey = savedState.getString("SERVICE_KEY", null);
            tokenStatusCode = savedState.getString("TOKEN_STATUS_CODE", null);
            requestStarted = savedState.getBoolean("REQUEST_STARTED", false);
        }

        // An empty or missing service key ends the activity with -10998.
        if (TextUtils.isEmpty(serviceKey)) {
            finishWithError(-10998);
        }

        // Background work runs one task at a time here, off the main thread, so the blocking await
        // in bindService does not stall the connection callback.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public final void onDestroy() {

        super.onDestroy();

        // shutdownNow interrupts a running task. A task blocked in latch.await gets the
        // InterruptedException that bindService declares.
        executor.shutdownNow();

        ActivityHelper.unregisterActivity(this);
    }

    @Override
    public final void onResume() {

        super.onResume();

        if (!requestStarted) {
            requestStarted = true;

            // Check that the ID App is installed; if not, this is a fail
            IdAppUtil.IdAppType idAppType = IdAppUtil.getIdAppType(this);
            IdAppUtil.IdAppInstallState idAppInstallState =
                    idAppType != IdAppUtil.IdAppType.NOT_INSTALLED ?
                            IdAppUtil.IdAppInstallState.INSTALLED : IdAppUtil.IdAppInstallState.NOT_INSTALLED;

            if (idAppInstallState == IdAppUtil.IdAppInstallState.INSTALLED) {
                executor.execute(new IdentificationRunnable(this, 13));
            } else {
                finishWithError(-10997);
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Back navigation is ignored
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Details from intent or runtime
        outState.putInt("APP_REQ_ID", appRequestId);
        outState.putString("ID", id);
        outState.putString("SERVICE_KEY", serviceKey);
        outState.putString("TOKEN_STATUS_CODE", tokenStatusCode);

        // misc
        outState.putBoolean("REQUEST_STARTED", requestStarted);
    }

}
