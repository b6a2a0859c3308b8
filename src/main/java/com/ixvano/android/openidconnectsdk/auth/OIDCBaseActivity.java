/*
 * Base activity that checks the ID manager app's install state and version on its first resume,
 * then either finishes with an error result or hands itself to an AuthStartTask on a single-thread
 * executor. Three service bindings share one pattern: a bind method sets a bound flag, a
 * connection callback fills the matching service field and counts down serviceLatch, and the
 * unbind method clears both. registerService binds the settings service, blocks on serviceLatch,
 * then calls the subclass's runAuthRequest. Completion callbacks report through resultCode and
 * resultLatch. The session value, service key and started flag are carried across recreation in
 * the saved-state bundle.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.ixvano.AppLogger;
import com.ixvano.AuthCallbackStub;
import com.ixvano.AuthStartTask;
import com.ixvano.IdManagerService;
import com.ixvano.OidcAuthService;
import com.ixvano.SettingsService;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base for the authentication screens. Subclasses supply getErrorMessage and runAuthRequest, and
 * the authentication start task runs at most once per activity, even across recreation.
 */
public abstract class OIDCBaseActivity extends Activity {
    public static final int UNUSED_FLAG = 0x0;

    public boolean authStarted = false;
    public SettingsService appService;
    public boolean appServiceBound;
    public OidcAuthService idAppService;
    public boolean idAppServiceBound;
    public IdManagerService idAppCustomService;
    public boolean idAppCustomServiceBound;
    public ExecutorService executor;
    /**
     * Released by whichever connection callback fires for the current bind, on connect or on
     * disconnect; registerService replaces it with a fresh count-of-one latch before each bind.
     */
    public CountDownLatch serviceLatch;
    /**
     * Counted down by resultCallback when a register or check operation completes; resultCode is
     * written just before countDown, so the thread returning from await sees that value.
     */
    public CountDownLatch resultLatch;
    public String serviceKey;
    /**
     * A random UUID on a fresh start, restored on recreation so one session keeps the same value.
     */
    public String sessionParam;
    public String authCode;
    public int resultCode;

    /**
     * Handles the SettingsService binding from bindAppService in the same way as the two
     * connection classes: it stores or clears appService, then releases serviceLatch so
     * registerService stops waiting.
     */
    public ServiceConnection appServiceConnection = new ServiceConnection() {
        /**
         * Serviceとの接続が完了した時に呼び出されます。
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AppLogger.log("mIdAppServiceConnection.onServiceConnected");
            appService = SettingsService.Stub.asInterface(service);
            // サービスとの接続原因を見てリトライする場合はここにロジック追加
            serviceLatch.countDown();
        }

        /**
         * Serviceとの接続が切断された時に呼び出されます。
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // サービスとの接続が切断された原因を見てリトライする場合はここにロジックを追加
            AppLogger.log("mIdAppServiceConnection.onServiceDisconnected");
            appService = null;
            serviceLatch.countDown();
        }
    };

    public ServiceConnection idAppServiceConnection = new IdAppServiceConnection(this);

    public ServiceConnection idAppCustomServiceConnection = new IdAppCustomServiceConnection(this);

    /**
     * Only the two completion events record a result; the event, status and result notifications
     * are ignored. resultLatch must exist before a completion arrives, since each handler counts
     * it down.
     */
    public final AuthCallbackStub.Callback resultCallback = new AuthCallbackStub.Callback() {
        @Override
        public void onReceiveEvent(final int service, final int event, final String key,
                final boolean auth, final boolean impact, final boolean isFeatureAllowed) {
            // ignore
        }

        @Override
        public void onCompleteRegistService(final int service, final int result) {
            AppLogger.log("onCompleteRegistService:" + result);
            resultCode = result;
            resultLatch.countDown();
        }

        @Override
        public void onCompleteCheckService(final int service, final int result,
                final String checkResult, final String errorMsg) {
            AppLogger.log("onCompleteCheckService:" + result);

            resultCode = result;
            resultLatch.countDown();
        }

        @Override
        public void onReceiveStatus(final int service, final int auth, final String checkResult,
                final String linkedData, final String authInfo) {
            //ignore
        }

        @Override
        public void onReceiveResult(final int service, final int result, final String key, final String resCode, final String resDesc) {
            //ignore
        }
    };

    /**
     * 認証APIエラー結果からResultCodeへのマッピング
     *
     * @param apiErrorCode 認証APIのエラーコード
     */
    public abstract int getErrorMessage(final int apiErrorCode);

    /**
     * Runs the subclass's request once the settings binding has settled; registerService treats 0
     * as success and any other value as failure.
     */
    public abstract int runAuthRequest() throws RemoteException;

    /**
     * アプリ側認証サービスを登録します。
     *
     * @return 0:success 0以外:fail
     */
    public final synchronized int registerService() {
        final Object[] logArgs = {serviceKey};

        try {
            // Created before binding so that a callback arriving quickly still finds the latch it
            // has to count down.
            serviceLatch = new CountDownLatch(1);
            if (!bindAppService()) {
                return -1;
            }
            // Waits until appServiceConnection connects or disconnects. Those callbacks arrive on
            // the main thread, so this method has to run on another thread, such as the executor.
            // After a disconnect, appService is null when runAuthRequest runs.
            serviceLatch.await();
            // Any nonzero result collapses to -1, so a runAuthRequest return of 5 or of -3 both
            // give -1.
            return runAuthRequest() == 0 ? 0 : -1;
        } catch (InterruptedException | RemoteException ex) {
            AppLogger.logError(ex, "Failed to complete registerService");
        } finally {
            // Runs on every path, including a failed bind. It only unbinds after a successful
            // bind.
            unbindAppService();
        }
        // Reached after an InterruptedException or RemoteException, for example when onDestroy's
        // shutdownNow interrupts a worker thread waiting in serviceLatch.await.
        return -1;
    }

    public final boolean bindAppService() {
        AppLogger.log("bindAppServiceApp");
        Intent intent = new Intent();
        // Targets the service by explicit package and class, with an action that selects the
        // settings binding; bindIdAppService uses the same class with no action, and
        // bindIdAppCustomService uses a different action.
        intent.setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService");
        intent.setAction("DimServiceAppOIDCService");
        try {
            // The bound flag is set only when bindService returns true, so the unbind step skips
            // connections that never bound; a SecurityException counts as a failed bind.
            if (getApplicationContext().bindService(intent, appServiceConnection, BIND_AUTO_CREATE)) {
                appServiceBound = true;
                return true;
            } else {
                AppLogger.log("Failed to bindAppServiceApp");
                return false;
            }
        } catch (final SecurityException e) {
            AppLogger.logError(e, "Failed to bindAppServiceApp");
            return false;
        }
    }

    /**
     * 認証サービスにバインドします
     */
    public final boolean bindIdAppService() {
        AppLogger.log("bindIdAppService");
        Intent intent = new Intent();
        intent.setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService");
        try {
            if (getApplicationContext().bindService(intent, idAppServiceConnection, BIND_AUTO_CREATE)) {
                idAppServiceBound = true;
                return true;
            } else {
                AppLogger.log("Failed to bindIdAppService");
                return false;
            }
        } catch (final SecurityException e) {
            AppLogger.logError(e, "Failed to bindIdAppService");
            return false;
        }
    }

    /**
     * 認証サービスにバインドします
     */
    public final boolean bindIdAppCustomService() {
        AppLogger.log("bindIdAppServiceCustom");
        Intent intent = new Intent();
        intent.setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService");
        intent.setAction("DimServiceAppServiceCustom");
        try {
            if (getApplicationContext().bindService(intent, idAppCustomServiceConnection, BIND_AUTO_CREATE)) {
                idAppCustomServiceBound = true;
                return true;
            } else {
                AppLogger.log("Failed to bindIdAppServiceCustom");
                return false;
            }
        } catch (final SecurityException e) {
            AppLogger.logError(e, "Failed to bindIdAppServiceCustom");
            return false;
        }
    }

    /**
     * アプリ側認証サービスの切断
     */
    public final void unbindAppService() {
        AppLogger.log("unbindIdAppServiceCustom");
        // The flag check makes repeat calls harmless. appService is cleared here because an unbind
        // made by the app does not deliver onServiceDisconnected.
        if (appServiceBound) {
            getApplicationContext().unbindService(appServiceConnection);
            appService = null;
            appServiceBound = false;
        }
    }

    /**
     * 認証サービスの切断
     */
    public final void unbindIdAppService() {
        AppLogger.log("unbindIdAppService");
        if(idAppServiceBound) {
            getApplicationContext().unbindService(idAppServiceConnection);
            idAppService = null;
            idAppServiceBound = false;
        }
    }

    /**
     * 認証サービスの切断
     */
    public final void unbindIdAppCustomService() {
        AppLogger.log("unbindIdAppServiceCustom");
        if(idAppCustomServiceBound) {
            getApplicationContext().unbindService(idAppCustomServiceConnection);
            idAppCustomService = null;
            idAppCustomServiceBound = false;
        }
    }

    /**
     * 認証処理が中断された時のエンドフロー処理
     *
     * @param errorCode アプリ切断されうる原因
     */
    public void finishWithError(final int errorCode) {
        AppLogger.log("error finished:" + errorCode);

        // The raw code goes through the subclass mapping, so for -6000 the caller receives
        // whatever getErrorMessage(-6000) returns.
        int code = getErrorMessage(errorCode);
        Intent intent = new Intent();
        intent.putExtra("errorCode", code);

        //設定結果のデータクリア処理を実施する
        if (this instanceof OIDCGetAuthTokenActivity) {
            intent.putExtra("auth_token_key", "");
        } else if (this instanceof OIDCGetOneTimeTokenActivity) {
            intent.putExtra("one_time_token_key", "");
        } else if (this instanceof OIDCCheckDAccountIDActivity) {
            intent.putExtra("d_account_id_check_result", OIDCIDCheckResultCode.NO_CHECK.getValue());
        } else if (this instanceof  OIDCCheckOpenIDActivity) {
            intent.putExtra("open_id_check_result", OIDCIDCheckResultCode.NO_CHECK.getValue());
        } else {
            AppLogger.log("Failed to setErrorResultData");
        }
        // The result is RESULT_OK even on error, so the calling screen must read errorCode to tell
        // a failure from a success.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Executorの停止
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLogger.log("onDestroy mExecutor.shutdownNow");
        // shutdownNow interrupts the executor's worker, so a task still running there sees an
        // interrupt instead of completing; a recreated activity gets a new executor in onCreate.
        executor.shutdownNow();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        executor = Executors.newSingleThreadExecutor();

        // A null bundle means a fresh start, with a new session value and the key from the
        // launching intent. Otherwise the saved values are restored, including authStarted, so
        // onResume skips starting again if it had already started.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            sessionParam = UUID.randomUUID().toString();
            serviceKey = intent.getStringExtra("SERVICE_KEY");
        } else {
            sessionParam = savedInstanceState.getString("sessionParam");
            serviceKey = savedInstanceState.getString("SERVICE_KEY");
            authStarted = savedInstanceState.getBoolean("authStarted", false);
        }
    }

    /**
     * Left empty, so the back key does nothing and the screen closes only through finish, as
     * finishWithError does.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones onCreate reads back.
        outState.putString("sessionParam", sessionParam);
        outState.putString("SERVICE_KEY", serviceKey);
        outState.putBoolean("authStarted", authStarted);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is set before any check, so every later resume returns at once, whatever this
        // pass ends in.
        if (!authStarted) {
            authStarted = true;
        } else {
            return;
        }

        // 認証アプリのインストール状態をチェック
        IdAppUtil.IdAppType appType = IdAppUtil.getIdAppType(this);
        IdAppUtil.IdAppInstallState installState;
        if (appType == IdAppUtil.IdAppType.NOT_INSTALLED) {
            installState = IdAppUtil.IdAppInstallState.NOT_INSTALLED;
        } else {
            long versionCode = IdAppUtil.getPackageVersionCode(this, "com.ixvano.android.idmanager");
            // Only PRE_INSTALLED and CF have minimum versions. A CF build at 1072000 gives
            // NEEDUPDATE, while PRE_INSTALLED at exactly 66100 is INSTALLED. Any other installed
            // type is INSTALLED regardless of version.
            if ((appType == IdAppUtil.IdAppType.PRE_INSTALLED && versionCode < 66100L)
                    || (appType == IdAppUtil.IdAppType.CF && versionCode < 1072100L)) {
                installState = IdAppUtil.IdAppInstallState.NEEDUPDATE;
            } else {
                installState = IdAppUtil.IdAppInstallState.INSTALLED;
            }
        }

        if (installState == IdAppUtil.IdAppInstallState.NOT_INSTALLED) {
            // Raw codes are passed in; getErrorMessage turns them into the result code.
            finishWithError(-6000);
        } else if (installState == IdAppUtil.IdAppInstallState.NEEDUPDATE) {
            finishWithError(-4001);
        } else {
            // The task runs on the single worker thread, off the main thread, where blocking waits
            // such as the one in registerService do not hold up the binding callbacks.
            executor.execute(new AuthStartTask(this));
        }
    }

    /**
     * Result values for the ID check screens; finishWithError puts NO_CHECK (-1) when a check ends
     * in error.
     */
    public enum OIDCIDCheckResultCode {

        /* エラー等でチェック結果無し */
        NO_CHECK(-1),

        /* チェック結果NG */
        CHECK_NG(0),

        /* チェック結果OK */
        CHECK_OK(1);

        private final int mResultValue;

        OIDCIDCheckResultCode(final int value) {
            this.mResultValue = value;
        }

        public int getValue() {
            return this.mResultValue;
        }
    }
}
