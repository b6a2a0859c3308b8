/*
 * Runs a sign-in screen that gets a one-time token from a separate ID app and returns a numeric
 * code in the "result" extra. onResume picks a path from the saved flags, the service key and the
 * version in authParams. The blocking service calls (authenticate, awaitIdInduction,
 * awaitIdManager, requestSettings) bind to the ID app's service, wait on bindLatch for a
 * connection object to fill a service field, call it, and sometimes wait on resultLatch for
 * ResultCallback. Replies carry sessionParam, and authResultListener treats a reply for another
 * session as a failure. Dialogs go through the main looper, and flags that must survive recreation
 * are written in onSaveInstanceState and read back in onCreate.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixvano.android.oidcsdk.auth.AuthorizationManager;
import com.ixvano.AuthCallbackStub;
import com.ixvano.AuthResultListener;
import com.ixvano.AuthTaskRunnable;
import com.ixvano.IdInstallRunnable;
import com.ixvano.IdManagerService;
import com.ixvano.OidcAuthService;
import com.ixvano.SessionState;
import com.ixvano.SettingsService;
import com.ixvano.ShowDialogRunnable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AuthenticationActivity extends Activity {

    /**
     * Codes the ID app sends as the flag of onIdInduction; only EXECUTE (0) lets the induction
     * dialog open, while any other flag, DEFAULT_VALUE included, ends the screen with an error.
     */
    public enum UpdateExecutionIdInductionOIDCResultCode {
        DEFAULT_VALUE(-1), // 初期値
        EXECUTE(0),        // 実行
        DO_NOT_EXECUTE(1); // 未実行

        private final int mResultValue;
        UpdateExecutionIdInductionOIDCResultCode(int mResultValue) {
            this.mResultValue = mResultValue;
        }

        public int getValue() {
            return mResultValue;
        }
    }

    /**
     * Set by finishWithError and restored from saved state; once true, onResume stops starting
     * work and instead reports a result from the intent data or the pending error.
     */
    public boolean authStarted = false;
    /**
     * Set by onActivityResult when the ID app's reply holds an error code; the next onResume with
     * authStarted true clears it and finishes with -999.
     */
    public boolean requireAuthentication = false;
    public OidcAuthService oidcAuthService;
    public boolean oidcAuthServiceBound;
    public IdManagerService idManagerService;
    public boolean idManagerServiceBound;
    public SettingsService settingsService;
    public boolean settingsServiceBound;
    /**
     * One-shot latch shared by all three service connections; each bind-and-wait method replaces
     * it before binding, and because those methods are synchronized, two waits never overlap on
     * it.
     */
    public CountDownLatch bindLatch;
    public final ServiceConnection authServiceConnection
            = new AuthServiceConnection(this);
    public final ServiceConnection eventServiceConnection
            = new EventServiceConnection(this);
    public final ServiceConnection settingsServiceConnection
            = new SettingsServiceConnection(this);
    public ExecutorService executor;
    /**
     * Created before each remote start call and counted down by ResultCallback after it stores
     * resultCode, so the waiting thread then reads the reply's code.
     */
    public CountDownLatch resultLatch;
    public int resultCode;
    /**
     * Tag sent with each ID app request and compared against the tag in every authResultListener
     * reply; most task starts draw a fresh UUID, so replies to an earlier request no longer match.
     */
    public String sessionParam;
    public final AuthCallbackStub.Stub resultCallback
            = new ResultCallback(this);

    /**
     * 連携IDアプリ導入誘導表示フラグ
     */
    public boolean displayingIdInduction;

    public String serviceKey;
    public boolean doNotAskAgain; // 「次回から表示しない」チェック状態
    /**
     * Set from startIdInstall's retry flag; onSettingsResult continues to runAuthTask only when it
     * is true.
     */
    public boolean settingsId;
    public final AuthResultListener authResultListener
            = new AuthResultListener.Stub() {
        @Override
        public void onAuthResult(final int resultCode, final String result,
                                 final String sessionParam) {
            // A reply for another session is turned into -8003 with no token, so it ends in
            // finishWithError below.
            int code = resultCode;

            String token;
            if (AuthenticationActivity.this.sessionParam.equals(sessionParam)) {
                token = result;
            } else {
                token = null;
                code = -8003;
            }

            // Code 0 with token "t" stores it and finishes with 0, and the following
            // setResultAndFinish(-999) then has no effect because the screen is already finishing.
            // Code 0 with an empty token fails, and -8008 retries through the ID app check.
            if (code == 0 && !TextUtils.isEmpty(token)) {
                handleAuthOtp(token);
                setResultAndFinish(-999);
            } else if (code == -8008) {
                checkIdAppAndAuth();
            } else {
                finishWithError();
            }
        }

        @Override
        public void onIdInduction(final int resultCode, final int flag, final String sessionParam) {
            boolean isSuccess = false;
            // Succeeds only for the current session, result 0 and flag EXECUTE; for example flag 1
            // (DO_NOT_EXECUTE) or a stale session ends with an error instead of showing the
            // dialog.
            if (AuthenticationActivity.this.sessionParam.equals(sessionParam)
                    && resultCode == 0
                    && (UpdateExecutionIdInductionOIDCResultCode.EXECUTE.getValue()
                            == flag)) {
                isSuccess = true;
                showDialog(true);
            }

            if (!isSuccess) {
                finishWithError();
            }
        }

        // This reply and the two below are accepted and ignored.
        @Override
        public void onIdResult(final int resultCode, final int flag, final String sessionParam) {
        }

        @Override
        public void onIdEvent(final int resultCode, final int flag, final String sessionParam) {
        }

        @Override
        public void onAuthCallback(final int resultCode, final String sessionParam,
                                   final String error) {
        }

        @Override
        public void onSettingsResult(final int resultCode, final String sessionParam) {
            boolean isSuccess = false;
            // A settings success leads to runAuthTask only when settingsId was set by
            // startIdInstall; any other reply closes the screen with -999.
            if (AuthenticationActivity.this.sessionParam.equals(sessionParam)) {
                if (resultCode == 0 && settingsId) {
                    isSuccess = true;
                    runAuthTask();
                }
            }

            if (!isSuccess) {
                finishWithError();
            }
        }
    };
    public AuthorizationManager.AuthParams authParams;
    public SessionState sessionState;
    public AlertDialog dialog;
    /**
     * Chooses between direct authentication and the ID app dialogs. An overall state other than
     * INSTALLED closes with an error; otherwise the ID app must meet a minimum version code for
     * its type, and a too-old or unknown type shows the dialog with false.
     */
    public void checkIdAppAndAuth() {

        IdAppUtil.IdAppInstallState state =
                IdAppUtil.getInstallState(getApplicationContext());
        if (state == IdAppUtil.IdAppInstallState.INSTALLED) {
            Context applicationContext = getApplicationContext();
            // IDアプリの種別ごとに必要なバージョンを満たしているか確認する
            IdAppUtil.IdAppInstallState appState = IdAppUtil.IdAppInstallState.NOT_INSTALLED;
            IdAppUtil.IdAppType type = IdAppUtil.getIdAppType(applicationContext);
            if (type != IdAppUtil.IdAppType.NOT_INSTALLED) {
                appState = IdAppUtil.IdAppInstallState.NEEDUPDATE;
                long versionCode = IdAppUtil.getPackageVersionCode(applicationContext,
                        "com.ixvano.android.idmanager");
                // && binds tighter than ||, so each type has its own minimum: a PRE_INSTALLED app
                // at 82100 passes while one at 82099 stays NEEDUPDATE, and a CF app needs 1088100.
                if (type == IdAppUtil.IdAppType.PRE_INSTALLED && versionCode >= 82100L
                        || type == IdAppUtil.IdAppType.CF && versionCode >= 1088100L) {
                    appState = IdAppUtil.IdAppInstallState.INSTALLED;
                }
            }
            if (appState == IdAppUtil.IdAppInstallState.INSTALLED) {
                // If the induction dialog was up before, it is shown again instead of starting
                // authentication; otherwise a new session tag goes with AuthTaskRunnable and
                // argument 2.
                if (displayingIdInduction) {
                    showDialog(true);
                } else {
                    sessionParam = UUID.randomUUID().toString();
                    executor.execute(new AuthTaskRunnable(this, 2));
                }
            } else {
                showDialog(false);
            }
        } else {
            finishWithError();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each instance gets its own single worker thread, which runs queued tasks one at a time
        // in order.
        executor = Executors.newSingleThreadExecutor();
        Intent intent = this.getIntent();
        sessionState = new SessionState();
        // A first launch takes the service key from the intent; a recreated instance restores each
        // flag under the keys onSaveInstanceState wrote, falling back to false when a key is
        // absent.
        if (savedInstanceState == null) {
            serviceKey = intent.getStringExtra("SERVICE_KEY");
        } else {
            authStarted = savedInstanceState.getBoolean("authStarted", false);
            requireAuthentication = savedInstanceState.getBoolean("requireAuthentication", false);
            sessionParam = savedInstanceState.getString("sessionParam");
            serviceKey = savedInstanceState.getString("SERVICE_KEY");
            doNotAskAgain = savedInstanceState.getBoolean("IS_CHECKED_DONOTASKAGAIN", false);
            settingsId = savedInstanceState.getBoolean("IS_SETTINGS_ID", false);
            displayingIdInduction = savedInstanceState.getBoolean("IS_DISPLAYING_ID_INDUCTION", false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();


        boolean hasCurrentToken = !TextUtils.isEmpty(
                sessionState.currentToken);

        // While a dialog is open, resuming changes nothing, so coming back from another screen
        // leaves the dialog in charge.
        if (null != dialog && dialog.isShowing()) {
            // NOP
        } else if (authStarted && requireAuthentication) {
            requireAuthentication = false;
            finishWithError();
        } else if (!authStarted && !TextUtils.isEmpty(serviceKey) && !hasCurrentToken) {
            // authParams is loaded once per instance and kept for later resumes; it is not saved,
            // so a recreated instance loads it again.
            if (null == authParams) {
                AuthManagerHolder authHolder =
                        AuthManagerHolder.get(this);
                authParams = authHolder.getAuthParams();
            }
            // Only version 0.x.y with minor or patch non-zero is accepted: 0.0.3 has minor 0 and
            // runs pure authorization (AuthTaskRunnable with 1), 0.2.0 goes through
            // checkIdAppAndAuth, and 1.0.0 or 0.0.0 fails.
            if (0 == authParams.versionMajor &&
                    (0 != authParams.versionMinor || 0 != authParams.versionPatch)) {
                boolean isPureAuthorization = authParams.versionMinor == 0;
                if (isPureAuthorization) {
                    sessionParam = UUID.randomUUID().toString();
                    executor.execute(new AuthTaskRunnable(this, 1));
                } else {
                    checkIdAppAndAuth();
                }
            } else {
                finishWithError();
            }
        } else if (!authStarted) {
            // failed to handle.
            finishWithError();
        } else {
            // Once authStarted is set, the current intent's data, possibly replaced in
            // onNewIntent, decides the code; with no intent or no data, handleUri gives -1011.
            int code = (getIntent() != null ? handleUri(getIntent().getData())
                    : handleUri(null));
            setResultAndFinish(code);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The worker thread ends once its queued tasks are done.
        executor.shutdown();
    }

    /**
     * The empty body keeps Back from closing the screen, so it ends only through
     * setResultAndFinish.
     */
    @Override
    public void onBackPressed() {
        // do nothing.
    }

    /**
     * IDアプリ管理サービス連携APIとの接続を開始します。
     *
     * @return 接続の開始に成功した場合true
     */
    public final boolean bindIdManagerService() {
        Intent i = new Intent();
        i.setClassName("com.ixvano.android.idmanager",
                "com.ixvano.android.idmanager.DimServiceAppService");
        i.setAction("DimServiceAppOIDCService");
        try {
            // Binds with settingsServiceConnection, so a connection fills settingsService; a
            // SecurityException from bindService is reported as false, the same as a refused bind.
            settingsServiceBound = getApplicationContext().bindService(
                    i, settingsServiceConnection, BIND_AUTO_CREATE);
            return settingsServiceBound;
        } catch (SecurityException e) {
            // ignore
        }
        return false;
    }

    /**
     * IDアプリ管理サービス連携APIとの接続を開始します。
     *
     * @return 接続の開始に成功した場合true
     */
    public final boolean bindAuthService() {
        Intent i = new Intent();
        i.setClassName("com.ixvano.android.idmanager",
                "com.ixvano.android.idmanager.DimServiceAppService");
        try {
            // No action is set here; this binding uses authServiceConnection, which fills
            // oidcAuthService.
            oidcAuthServiceBound = getApplicationContext().bindService(
                    i, authServiceConnection, BIND_AUTO_CREATE);
            return oidcAuthServiceBound;
        } catch (SecurityException e) {
            // ignore
        }
        return false;
    }

    /**
     * IDアプリの設定サービスを呼び出します。
     *
     * @return 呼び出しに成功した場合0
     */
    public final synchronized int awaitIdManager() {
        int resultCode = -1;
        try {
            // The latch is created before binding so an immediate connection callback counts down
            // this latch, not an older one. The connection callback is delivered on the main
            // thread, so calling this there would leave await blocked.
            bindLatch = new CountDownLatch(1);

            boolean result = bindIdManagerService();
            if (!result) {
                return -1;
            }
            bindLatch.await();
            resultCode = callSettings();
            // The method yields only 0 or -1: a failed bind, a non-zero start code, an interrupt,
            // or a RemoteException thrown before resultCode is reassigned all give -1.
            if (0 != resultCode) {
                return -1;
            }
        } catch (InterruptedException | RemoteException e) {
            // ignore
            return resultCode;
        } finally {
            // Runs on every exit, including the early returns, so the settings binding never
            // outlives one call.
            unbindSettingsService();
        }
        return resultCode;
    }

    /**
     * ダイアログ表示処理をメインスレッドで実行します。
     */
    public final void showDialog(boolean isNeedToInduction) {
        // Replies arrive on binder or worker threads, so the dialog work is posted to the main
        // looper instead of being run in place.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new ShowDialogRunnable(this, isNeedToInduction));
    }

    public final void finishWithError() {
        // Setting authStarted first means that, if the screen stays, a later onResume does not
        // restart authentication.
        authStarted = true;
        setResultAndFinish(-999);
    }

    /**
     * IDアプリへのセットアップ処理をバックグラウンドで開始する
     */
    public void startIdInstall(boolean isFromReTryButton, int flag) {
        // A fresh tag makes onSettingsResult reject replies to earlier requests; settingsId
        // decides whether a successful reply then starts authentication.
        sessionParam = UUID.randomUUID().toString();
        settingsId = isFromReTryButton;
        executor.execute(new IdInstallRunnable(this, flag));
    }

    public final boolean launchIdAppActivity() {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.ixvano.android.idmanager",
                    "com.ixvano.android.idmanager.activity.OIDCAuthActivity");
            intent.setAction(Intent.ACTION_VIEW);
            // Request code 1 is the one onActivityResult handles; if the activity cannot be
            // started, the exception is swallowed and false is returned.
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public final void unbindSettingsService() {
        // Unbinds only after a successful bind, and clears the flag so a second call does
        // nothing.
        if (settingsServiceBound) {
            getApplicationContext().unbindService(settingsServiceConnection);
            settingsService = null;
            settingsServiceBound = false;
        }
    }

    public synchronized int callSettings() throws RemoteException {
        // settingsService must already be filled by SettingsServiceConnection, which is why
        // awaitIdManager calls this only after its bind wait.
        String serviceKey = this.serviceKey;
        String sessionParam = this.sessionParam;
        AuthResultListener listener = this.authResultListener;
        int resultCode = settingsService.startSettings(
                serviceKey, sessionParam, listener);
        return resultCode;
    }

    public final void unbindAuthService() {
        // Same guard as unbindSettingsService: it unbinds only after a successful bind and clears
        // the flag, so a repeated call does nothing.
        if (oidcAuthServiceBound) {
            getApplicationContext().unbindService(authServiceConnection);
            oidcAuthService = null;
            oidcAuthServiceBound = false;
        }
    }

    public final synchronized int authenticate() {
        // resultCode is reset first so a failure before any reply returns -1; the reply comes
        // through resultCallback, not authResultListener.
        resultCode = -1;
        try {
            bindLatch = new CountDownLatch(1);
            if (!bindAuthService()) {
                return -1;
            }
            bindLatch.await();
            resultLatch = new CountDownLatch(1);
            // A non-zero start code ends without waiting; otherwise the thread blocks until
            // ResultCallback stores a code and counts resultLatch down.
            int startResult = oidcAuthService.startAuth(
                    0, serviceKey, resultCallback);
            if (0 != startResult) {
                return -1;
            }
            resultLatch.await();
            return this.resultCode;
        } catch (InterruptedException | RemoteException e) {
            // ignore
            return this.resultCode;
        } finally {
            unbindAuthService();
        }
    }

    /**
     * IDアプリ管理サービス連携APIとの接続を開始します。
     *
     * @return 接続の開始に成功した場合true
     */
    public final boolean bindCustomService() {
        Intent i = new Intent();
        i.setClassName("com.ixvano.android.idmanager",
                "com.ixvano.android.idmanager.DimServiceAppService");
        i.setAction("DimServiceAppServiceCustom");
        try {
            idManagerServiceBound = getApplicationContext().bindService(
                    i, eventServiceConnection, BIND_AUTO_CREATE);
            return idManagerServiceBound;
        } catch (SecurityException e) {
            // ignore
        }
        return false;
    }

    public final void unbindIdManagerService() {
        if (idManagerServiceBound) {
            getApplicationContext().unbindService(eventServiceConnection);
            idManagerService = null;
            idManagerServiceBound = false;
        }
    }

    /**
     * Same bind, start and wait shape as authenticate, but against the custom-action binding and
     * its startIdInduction call.
     */
    public final synchronized int awaitIdInduction() {
        resultCode = -1;
        try {
            bindLatch = new CountDownLatch(1);
            boolean result = bindCustomService();
            if (!result) {
                return -1;
            }
            bindLatch.await();
            resultLatch = new CountDownLatch(1);
            // The same receiver class name fills all four class-name slots of startIdInduction.
            String className =
                    DocomoIdEventReceiver.class.getName();
            int startResult =
                    idManagerService.startIdInduction(
                            0, serviceKey, className,
                            className, className, className, resultCallback);
            if (0 != startResult) {
                return -1;
            }
            resultLatch.await();
            return this.resultCode;
        } catch (InterruptedException | RemoteException e) {
            // ignore
            return this.resultCode;
        } finally {
            unbindIdManagerService();
        }
    }

    public void runAuthTask() {
        // Reuses the current sessionParam, unlike the other task starts, so replies tied to the
        // session that led here still match.
        executor.execute(new AuthTaskRunnable(this, 0));
    }

    /** The ID app's one-time token ends the sign-in: it is kept for the caller, and the screen returns 0. */
    public final boolean handleAuthOtp(String token) {
        AuthSession.setAuthOtp(token);
        setResultAndFinish(0);
        return true;
    }

    /**
     * Checks AuthOtp first, then error, then id_error. For example ?AuthOtp=a b passes "a+b" to
     * handleAuthOtp, which finishes with 0, and -999 is returned; ?id_error=12 gives 12,
     * ?id_error=x gives -999; an empty AuthOtp falls through to the other checks.
     */
    public final int handleUri(Uri uri) {
        if (null == uri) {
            return -1011;
        } else {
            if (uri.getQueryParameterNames().contains("AuthOtp") && !TextUtils.isEmpty(
                    uri.getQueryParameter("AuthOtp"))) {

                try {
                    String encoded = URLEncoder.encode(
                            uri.getQueryParameter("AuthOtp"), "UTF-8");
                    handleAuthOtp(encoded);
                } catch (UnsupportedEncodingException e) {
                    return 1;
                }
                return -999;
            } else {
                if (uri.getQueryParameterNames().contains("error")) {
                    com.ixvano.AuthError errorResult =
                            com.ixvano.AuthError.fromUri(uri);
                    return errorResult.code;
                }
                if (uri.getQueryParameterNames().contains("id_error")) {

                    String idErrorParameter = uri.getQueryParameter("id_error");
                    int code;
                    try {
                        code = Integer.parseInt(idErrorParameter);
                    } catch (NumberFormatException e) {
                        code = -999;
                    }
                    return code;
                }
                return -999;
            }
        }
    }

    public final void setResultAndFinish(int resultCode) {
        // The result is fixed when the screen finishes; a later call changes nothing, as on a device.
        if (isFinishing()) {
            return;
        }
        // The outcome always travels as RESULT_OK with the code in the "result" extra; for example
        // finishWithError yields RESULT_OK with result -999.
        Intent data = new Intent();
        data.putExtra("result", resultCode);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // Codes other than -999 and -1011 keep the activity open and leave onResume to report
            // the error once authStarted is set.
            if (resultCode == RESULT_OK) {
                int code = handleUri(data.getData());
                if (code != -999 && code != -1011) {
                    requireAuthentication = true;
                } else {
                    setResultAndFinish(code);
                }
            } else {
                // A cancelled or failed return from the ID app is handled like a missing URI, so
                // the screen finishes with -1011.
                setResultAndFinish(handleUri(null));
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent carrying "request" ends the screen with -999; any other intent is kept so the
        // next onResume reads its data through getIntent.
        if (intent.hasExtra("request")) {
            setResultAndFinish(-999);
        } else {
            setIntent(intent);
        }
    }

    /**
     * Uses the key and listener passed in rather than the fields. Returns 0 only when the bind
     * succeeds and startSettingsRequest returns 0; every other path gives -1, a refused bind skips
     * the wait, and the binding is released in finally.
     */
    public synchronized int requestSettings(final String serviceKey, final AuthResultListener listener) {
        int resultCode = -1;
        try {
            bindLatch = new CountDownLatch(1);
            boolean result = bindIdManagerService();
            if (result) {
                bindLatch.await();
                int requestResult = settingsService.startSettingsRequest
                        (serviceKey, listener);
                if (requestResult == 0) {
                    resultCode = requestResult;
                }
            }
        } catch (InterruptedException | RemoteException e) {
            // ignore
        } finally {
            unbindSettingsService();
        }
        return resultCode;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Keys must match those read in onCreate; sessionParam is kept so replies after recreation
        // still match. Services, latches, authParams and the dialog are not saved and start empty
        // in a new instance.
        super.onSaveInstanceState(outState);
        outState.putBoolean("authStarted", authStarted);
        outState.putBoolean("requireAuthentication", requireAuthentication);
        outState.putString("sessionParam", sessionParam);
        outState.putString("SERVICE_KEY", serviceKey);
        outState.putBoolean("IS_CHECKED_DONOTASKAGAIN", doNotAskAgain);
        outState.putBoolean("IS_SETTINGS_ID", settingsId);
        outState.putBoolean("IS_DISPLAYING_ID_INDUCTION", displayingIdInduction);
    }
}
