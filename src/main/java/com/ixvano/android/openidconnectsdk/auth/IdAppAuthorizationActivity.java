/*
 * Runs one OpenID Connect authorization through a separate ID manager app and reports a numeric
 * result code to the caller. onCreate checks the intent extras, stores a fresh AuthState holding
 * the service configuration and builds the AuthorizationRequest; after recreation it instead
 * restores that request and the authStarted flag from the saved bundle. The first onResume checks
 * the ID app's install type and version, then either finishes with an error code or queues an
 * IdentificationRunnable on a single-thread executor. startIdAppAuthActivity opens the ID app's
 * authorization screen, and its redirect URI comes back through onActivityResult to
 * handleAuthResponse, which stores the outcome in AuthSession before finishWithResult closes the
 * activity. The two authenticateVia methods bind to the ID app's service, wait on latches for the
 * binding and for the callback, and unbind when done.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixvano.IdentificationTask;
import com.ixvano.AuthErrors;
import com.ixvano.AuthError;
import com.ixvano.AuthStateStore;
import com.ixvano.DebugLog;
import com.ixvano.StringListUtil;
import com.ixvano.ActivityHelper;
import com.ixvano.Preconditions;
import com.ixvano.OidcAuthService;
import com.ixvano.AuthorizationRequest;
import com.ixvano.AuthorizationResponseParser;
import com.ixvano.IdManagerService;
import com.ixvano.AuthorizationResponse;
import com.ixvano.ServiceConfiguration;
import com.ixvano.AuthorizationRequestBuilder;
import com.ixvano.IdentificationRunnable;
import com.ixvano.EventUriType;
import com.ixvano.AuthEventTracker;
import com.ixvano.AuthState;
import com.ixvano.ServiceConnectionAdapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class IdAppAuthorizationActivity extends Activity {
    public static final int NONE = 0;
    /**
     * Read by authenticateViaService right after bindLatch opens, so it must be set before that
     * latch is counted down.
     */
    public OidcAuthService serviceProxy;
    /**
     * True only between a successful bindService call and unbindAuthService; it guards the unbind
     * so no connection is unbound twice.
     */
    public boolean serviceBound;
    public IdManagerService customServiceProxy;
    public boolean customServiceBound;
    /**
     * Stops onResume from starting the flow again. It is saved and restored with the instance
     * state, so a recreated activity waits for onActivityResult rather than launching a second
     * authorization.
     */
    public boolean authStarted = false;
    /**
     * Replaced with a fresh one-count latch before each bind attempt; the authenticateVia methods
     * block on it until the service connection is ready.
     */
    public CountDownLatch bindLatch;
    /**
     * Created only after the bind completes and awaited after the start call; the returned code is
     * read once it opens.
     */
    public CountDownLatch resultLatch;
    /**
     * Set to -1 at the start of each authenticateVia call, so it stays -1 on any path that never
     * receives a callback result.
     */
    public int resultCode;
    public ExecutorService executor;
    public AuthorizationRequest authRequest;
    /**
     * The API_END event. Exceptions and timestamps are added to it along the way, and
     * finishWithResult sends it with the final code.
     */
    public AuthEventTracker eventSender = null;

    /**
     * Binds with an explicit component in the ID app package; returns true only if bindService
     * accepted the request. A SecurityException gives false and is recorded on the end event.
     */
    public final boolean bindDimService() {
        if(Integer.parseInt("0") == 0) {
            DebugLog.trace();
        }
        Intent intent = new Intent();
        intent.setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService");
        try {
            // BIND_AUTO_CREATE starts the remote service if it is not already running.
            if (getApplicationContext().bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE)) {
                this.serviceBound = true;
                return true;
            }
            DebugLog.trace();
        } catch (SecurityException e) {
            DebugLog.traceError();
            if (this.eventSender != null) {
                this.eventSender.putException(e);
                this.eventSender.putTimestamp(ActivityHelper.getTimestamp());
            }
        }
        return false;
    }

    /**
     * Same as bindDimService but sets the "DimServiceAppServiceCustom" action and uses
     * customServiceConnection, so this bind and its unbind stay apart from the plain one.
     */
    public final boolean bindDimServiceCustom() {
        char c;
        Intent intent1;
        Intent intent = null;
        if (Integer.parseInt("0") != 0) {
            c = 4;
            intent1 = null;
        } else {
            DebugLog.trace();
            c = '\b';
            intent1 = new Intent();
        }
        if (c != 0) {
            intent = intent1;
        }
        intent.setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService");
        intent.setAction("DimServiceAppServiceCustom");
        try {
            if (getApplicationContext().bindService(intent, this.customServiceConnection, Context.BIND_AUTO_CREATE)) {
                this.customServiceBound = true;
                return true;
            }
            DebugLog.trace();
        } catch (SecurityException e) {
            DebugLog.traceError();
            if (this.eventSender != null) {
                this.eventSender.putException(e);
                this.eventSender.putTimestamp(ActivityHelper.getTimestamp());
            }
        }
        return false;
    }

    /**
     * Clears the flag and the proxy after unbinding so a second call does nothing.
     */
    public final void unbindAuthService() {
        DebugLog.trace();
        if (this.serviceBound) {
            getApplicationContext().unbindService(this.serviceConnection);
            this.serviceProxy = null;
            this.serviceBound = false;
        }
    }

    /**
     * Mirrors unbindAuthService for the custom connection: a no-op unless customServiceBound is
     * set, and clears the proxy so stale references are dropped.
     */
    public final void unbindCustomAuthService() {
        DebugLog.trace();
        if (this.customServiceBound) {
            getApplicationContext().unbindService(this.customServiceConnection);
            this.customServiceProxy = null;
            this.customServiceBound = false;
        }
    }

    /**
     * Each connection is one object held for the activity's life, because unbindService must
     * receive the same ServiceConnection instance that was passed to bindService.
     */
    public final ServiceConnectionAdapter serviceConnection = new ServiceConnectionAdapter(this, 0);
    public final ServiceConnectionAdapter customServiceConnection = new ServiceConnectionAdapter(this, 1);
    /**
     * Passed to both remote start calls as the callback through which the service reports back.
     */
    public final IdentificationTask resultCallback = new IdentificationTask(this, 2);

    // Back navigation is ignored while the authorization runs.
    @Override
    public final void onBackPressed() {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.registerActivity(this);
        executor = Executors.newSingleThreadExecutor();

        // A null bundle means a fresh start, so the request is built from the intent; otherwise it
        // is rebuilt from saved state.
        if (savedInstanceState == null) {
            this.eventSender = AuthEventTracker.create(EventSender.Type.API_END);
            Intent intent = this.getIntent();
            int authType = intent.getIntExtra("authType", -1);
            // The start event is sent at once with the auth type and intent, while the end event
            // stays open until finishWithResult.
            AuthEventTracker startEvent = AuthEventTracker.create(EventSender.Type.API_START);
            startEvent.putIntentInfo(authType, this.getIntent());
            startEvent.send(this);

            String issuer = intent.getStringExtra("issuer");
            String clientId = intent.getStringExtra("clientId");
            String redirectUri = intent.getStringExtra("redirectUri");
            String scope = intent.getStringExtra("scope");
            String authorizationEndpointUri = intent.getStringExtra("authorizationEndpointUri");
            String tokenEndpointUri = intent.getStringExtra("tokenEndpointUri");
            String userInfoEndpointUri = intent.getStringExtra("userInfoEndpointUri");
            String serviceKey = intent.getStringExtra("serviceKey");
            String prompt = intent.getStringExtra("prompt");
            String authif = intent.getStringExtra("authif");
            String idauth = intent.getStringExtra("idauth");
            String authsp = intent.getStringExtra("authsp");
            String authiden = intent.getStringExtra("authiden");
            String uiLocales = intent.getStringExtra("uiLocales");

            // authType must be 0 or 1, and issuer, clientId, redirectUri, scope, the three
            // endpoints and serviceKey must all be non-empty; otherwise the activity finishes with
            // -1. prompt and the remaining extras are optional.
            if (!(authType == 0 || authType == 1) || TextUtils.isEmpty(issuer) || TextUtils.isEmpty(clientId) || TextUtils.isEmpty(redirectUri) || TextUtils.isEmpty(scope) || TextUtils.isEmpty(authorizationEndpointUri) || TextUtils.isEmpty(tokenEndpointUri) || TextUtils.isEmpty(userInfoEndpointUri) || TextUtils.isEmpty(serviceKey)) {
                finishWithResult(-1);
                return;
            } else if (!issuer.startsWith("https") || !authorizationEndpointUri.startsWith("https") || !tokenEndpointUri.startsWith("https") || !userInfoEndpointUri.startsWith("https")) {
                finishWithResult(-1014);
                return;
            }

            try {
                ServiceConfiguration serviceConfiguration = new ServiceConfiguration(Uri.parse(authorizationEndpointUri), Uri.parse(tokenEndpointUri), null, Uri.parse(userInfoEndpointUri), issuer, "", authType, serviceKey);

                // Called first so AuthSession.appContext is set before it is handed to
                // AuthStateStore.
                AuthSession.getInstance(this);
                AuthStateStore store = AuthStateStore.getInstance(AuthSession.appContext);
                AuthState authState = new AuthState();
                authState.configuration = serviceConfiguration;
                // Replaces the current state with a new one holding only this configuration; the
                // authenticateVia methods later read its serviceKey from here unless the state has
                // a lastResponse.
                store.replace(authState);

                AuthorizationRequestBuilder authorizationRequestBuilder = new AuthorizationRequestBuilder(serviceConfiguration, clientId, "code", Uri.parse(redirectUri));
                if (TextUtils.isEmpty(scope)) {
                    authorizationRequestBuilder.scope = null;
                } else {
                    // Splits on runs of spaces, so "openid  profile" gives ["openid", "profile"];
                    // a leading space would yield an empty first element.
                    String[] split = scope.split(" +");
                    if (split == null) {
                        split = new String[0];
                    }
                    authorizationRequestBuilder.scope = StringListUtil.join(Arrays.asList(split));
                }
                if (!TextUtils.isEmpty(prompt)) {
                    if (prompt != null) {
                        Preconditions.checkNotEmpty(prompt, "prompt must be null or non-empty");
                    }
                    authorizationRequestBuilder.prompt = prompt;
                }
                // Collects only the optional extras that are non-empty; ui_locales is sent under
                // its protocol name rather than the extra's name.
                HashMap hashMap = new HashMap();
                if (!TextUtils.isEmpty(authif)) {
                    hashMap.put("authif", authif);
                }
                if (!TextUtils.isEmpty(idauth)) {
                    hashMap.put("idauth", idauth);
                }
                if (!TextUtils.isEmpty(authsp)) {
                    hashMap.put("authsp", authsp);
                }
                if (!TextUtils.isEmpty(authiden)) {
                    hashMap.put("authiden", authiden);
                }
                if (!TextUtils.isEmpty(uiLocales)) {
                    hashMap.put("ui_locales", uiLocales);
                }
                if (hashMap.size() > 0) {
                    // Attached only when at least one extra was given, after being checked against
                    // AuthorizationRequest.PARAMETERS.
                    authorizationRequestBuilder.additionalParameters = ActivityHelper.validateAdditionalParameters(hashMap, AuthorizationRequest.PARAMETERS);
                }
                this.authRequest = authorizationRequestBuilder.build();
            } catch (NullPointerException | IllegalArgumentException e) {
                DebugLog.traceError();
                if (this.eventSender != null) {
                    this.eventSender.putException(e);
                    this.eventSender.putTimestamp(ActivityHelper.getTimestamp());
                }
                finishWithResult(-1);
            }
        } else {
            // The end event, the authStarted flag and the request JSON written in
            // onSaveInstanceState are read back here.
            this.eventSender = AuthEventTracker.restore(savedInstanceState);
            this.authStarted = savedInstanceState.getBoolean("authStarted", false);
            String authRequestJson = savedInstanceState.getString("authRequest", null);
            try {
                // A missing "authRequest" entry raises NullPointerException here and takes the
                // same path as malformed JSON: error code -908 in AuthSession, then finish with
                // -999.
                Preconditions.checkNotNull(authRequestJson, "json string cannot be null");
                this.authRequest = AuthorizationRequest.fromJson(new JSONObject(authRequestJson));
            } catch (JSONException | NullPointerException e) {
                DebugLog.traceError();
                AuthSession.getInstance(this);
                AuthSession.setErrorCode(-908);
                if (this.eventSender != null) {
                    this.eventSender.putException(e);
                    this.eventSender.putTimestamp(ActivityHelper.getTimestamp());
                }
                finishWithResult(-999);
            }
        }
    }

    /**
     * Blocks the calling thread twice, once for the bind and once for the result, so it must not
     * run on the main thread. Returns -1 if the bind or startAuth fails, otherwise the code left
     * in resultCode when resultLatch opens.
     */
    public final synchronized int authenticateViaService() {
        this.resultCode = -1;
        try {
            this.bindLatch = new CountDownLatch(1);
            if (!bindDimService()) {
                return -1;
            }
            this.bindLatch.await();
            this.resultLatch = new CountDownLatch(1);
            AuthSession.getInstance(this);
            AuthState authState = AuthStateStore.getInstance(AuthSession.appContext).getCurrent();
            AuthorizationResponse authorizationResponse = authState.lastResponse;
            ServiceConfiguration serviceConfiguration;
            // The service key comes from the configuration of the last response's request if there
            // is one, otherwise from the configuration stored in onCreate.
            if (authorizationResponse != null) {
                serviceConfiguration = authorizationResponse.request.configuration;
            } else {
                serviceConfiguration = authState.configuration;
            }
            String serviceKey = serviceConfiguration != null ? serviceConfiguration.serviceKey : null;
            // Any non-zero return from startAuth counts as failure, and the method returns -1
            // without waiting on resultLatch.
            if (this.serviceProxy.startAuth(0, serviceKey, this.resultCallback) != 0) {
                return -1;
            }
            this.resultLatch.await();
            return this.resultCode;
        } catch (InterruptedException e) {
            DebugLog.traceError();
            if (this.eventSender != null) {
                this.eventSender.putException(e);
                this.eventSender.putTimestamp(ActivityHelper.getTimestamp());
            }
        } catch (RemoteException e) {
            DebugLog.traceError();
            if (this.eventSender != null) {
                this.eventSender.putException(e);
                this.eventSender.putTimestamp(ActivityHelper.getTimestamp());
            }
        } finally {
            // Runs on every exit path, including the early -1 returns. unbindAuthService does
            // nothing unless the bind succeeded.
            unbindAuthService();
        }
        return this.resultCode;
    }

    /**
     * Same sequence as authenticateViaService, but over the custom connection and with
     * startIdInduction in place of startAuth.
     */
    public final synchronized int authenticateViaCustomService() {
        this.resultCode = -1;
        try {
            this.bindLatch = new CountDownLatch(1);
            if (!bindDimServiceCustom()) {
                return -1;
            }
            this.bindLatch.await();
            this.resultLatch = new CountDownLatch(1);
            AuthSession.getInstance(this);
            AuthState authState = AuthStateStore.getInstance(AuthSession.appContext).getCurrent();
            AuthorizationResponse authorizationResponse = authState.lastResponse;
            ServiceConfiguration serviceConfiguration;
            if (authorizationResponse != null) {
                serviceConfiguration = authorizationResponse.request.configuration;
            } else {
                serviceConfiguration = authState.configuration;
            }
            String serviceKey = serviceConfiguration == null ? null : serviceConfiguration.serviceKey;
            // The fully qualified receiver class name is passed in all four name arguments of
            // startIdInduction.
            String name = DocomoIdEventReceiver.class.getName();
            if (this.customServiceProxy.startIdInduction(0, serviceKey, name, name, name, name, this.resultCallback) != 0) {
                return -1;
            }
            this.resultLatch.await();
            return this.resultCode;
        } catch (InterruptedException e) {
            DebugLog.traceError();
            if (this.eventSender != null) {
                this.eventSender.putException(e);
                this.eventSender.putTimestamp(ActivityHelper.getTimestamp());
            }
        } catch (RemoteException e) {
            DebugLog.traceError();
            if (this.eventSender != null) {
                this.eventSender.putException(e);
                this.eventSender.putTimestamp(ActivityHelper.getTimestamp());
            }
        } finally {
            // Runs on every exit path; it does nothing if bindDimServiceCustom never succeeded.
            unbindCustomAuthService();
        }
        return this.resultCode;
    }

    /**
     * Turns the redirect URI into a result code and records the outcome in AuthSession. It returns
     * 0 on success, -1011 with no URI, the error's own code for an "error" parameter, the parsed
     * "id_error" number, -999 when parsing fails, or the STATE_MISMATCH code.
     */
    public final int handleAuthResponse(Uri uri) {
        if (uri == null) {
            AuthSession.getInstance(this);
            AuthSession.setAuthorizationResult(null, AuthErrors.NO_RESPONSE);
            return -1011;
        }
        // The connection-end event is sent only when a URI exists, before any checks run on it.
        AuthEventTracker authEventTracker = AuthEventTracker.create(EventSender.Type.CONNECTION_END);
        authEventTracker.putUri(uri, EventUriType.REDIRECT);
        authEventTracker.send(this);

        // An "error" parameter takes precedence over "id_error" when both are present.
        if (uri.getQueryParameterNames().contains("error")) {
            AuthError authError = AuthError.fromUri(uri);
            AuthSession.getInstance(this);
            AuthSession.setAuthorizationResult(null, authError);
            return authError.code;
        }
        if (uri.getQueryParameterNames().contains("id_error")) {
            // Stays -999 when "id_error" is not an integer; for example "abc" gives -999 with
            // error code -911 set, while "-5" returns -5. INVALID_RESPONSE is recorded in both
            // cases.
            int idError = -999;
            AuthSession.getInstance(this);
            AuthSession.setAuthorizationResult(null, AuthErrors.INVALID_RESPONSE);
            String queryParameter = uri.getQueryParameter("id_error");
            try {
                idError = Integer.parseInt(queryParameter);
            } catch (NumberFormatException e) {
                AuthSession.getInstance(this);
                AuthSession.setErrorCode(-911);
                if (this.eventSender != null) {
                    this.eventSender.putException(e);
                    this.eventSender.putTimestamp(ActivityHelper.getTimestamp());
                }
            }
            return idError;
        }

        AuthorizationResponse authorizationResponse;
        try {
            // Parsing is checked against authRequest, so the restore path in onCreate must have
            // rebuilt it before a result arrives.
            AuthorizationResponseParser authorizationResponseParser = new AuthorizationResponseParser(authRequest);
            authorizationResponseParser.parseUri(uri);
            authorizationResponse = authorizationResponseParser.build();
        } catch (RuntimeException e) {
            DebugLog.traceError();
            AuthSession.getInstance(this);
            AuthSession.setAuthorizationResult(null, AuthErrors.INVALID_RESPONSE);
            AuthSession.getInstance(this);
            AuthSession.setErrorCode(-919);
            if (this.eventSender != null) {
                this.eventSender.putException(e);
                this.eventSender.putTimestamp(ActivityHelper.getTimestamp());
            }
            return -999;
        }
        // The returned state has to match the state that was sent with the request.
        String requestState = this.authRequest.state;
        String responseState = authorizationResponse.state;
        // Both null passes; a request state of "abc" with a null or different response state
        // fails, as does a null request state with any returned state.
        if (requestState == null && responseState != null || requestState != null && !requestState.equals(responseState)) {
            AuthSession.getInstance(this);
            AuthSession.setAuthorizationResult(null, AuthErrors.STATE_MISMATCH);
            return AuthErrors.STATE_MISMATCH.code;
        }
        AuthSession.getInstance(this);
        // Only a fully checked response is stored, with no error.
        AuthSession.setAuthorizationResult(authorizationResponse, null);
        return 0;
    }

    /**
     * The activity result is always RESULT_OK, so callers must read the "result" extra to see the
     * real code. The same code is added to the end event before it is sent.
     */
    public final void finishWithResult(int resultCode) {
        DebugLog.trace();
        Intent intent = new Intent();
        intent.putExtra("result", resultCode);
        setResult(RESULT_OK, intent);
        if (this.eventSender != null) {
            this.eventSender.put("result", String.valueOf(resultCode));
            this.eventSender.send(this);
        }
        finish();
    }

    /**
     * Builds an explicit VIEW intent for the ID app's authorization activity carrying the auth
     * type, the request serialized as a URI and the service key. Returns false if anything throws,
     * including a failed launch, and records the exception on the end event.
     */
    public final boolean startIdAppAuthActivity() {
        boolean started = false;
        try {
            Intent intent = new Intent();
            intent.setClassName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.activity.OIDCAuthActivity");
            intent.setAction("android.intent.action.VIEW");
            intent.putExtra("AUTH_TYPE", this.authRequest.configuration.authType);
            intent.putExtra("REQUEST_URI", this.authRequest.toUri().toString());
            intent.putExtra("SERVICE_KEY", this.authRequest.configuration.serviceKey);
            AuthEventTracker startEvent = AuthEventTracker.create(EventSender.Type.CONNECTION_START);
            startEvent.putIntentInfo(this.authRequest.configuration.authType, intent);
            startEvent.send(this);
            // Request code 1 is the only one onActivityResult acts on.
            startActivityForResult(intent, 1);
            started = true;
        } catch (Exception e) {
            DebugLog.traceError();
            if (this.eventSender != null) {
                this.eventSender.putException(e);
                this.eventSender.putTimestamp(ActivityHelper.getTimestamp());
            }
        }
        return started;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        int handleAuthResponse;
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // A RESULT_OK with no data becomes a null URI, and so does any other result code,
                // so both end in -1011 through handleAuthResponse.
                handleAuthResponse = handleAuthResponse(data != null ? data.getData() : null);
            } else {
                handleAuthResponse = handleAuthResponse(null);
            }
            // Every result for request code 1 finishes the activity; other request codes are
            // ignored.
            finishWithResult(handleAuthResponse);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        String str;
        ExecutorService executorService;
        if (Integer.parseInt("0") == 0) {
            str = "9";
            executorService = this.executor;
        } else {
            executorService = null;
            str = "0";
        }
        if (Integer.parseInt(str) == 0) {
            executorService.shutdownNow();
        }
        // Unregistered last, after the executor handling, to pair with registerActivity in
        // onCreate.
        ActivityHelper.unregisterActivity(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Only the first onResume starts the flow; later resumes, such as returning from the ID
        // app, do nothing.
        if (!this.authStarted) {
            this.authStarted = true;
            checkInstallAndAuthorize();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (Integer.parseInt("0") != 0) {
        } else {
            outState.putBoolean("authStarted", this.authStarted);
        }
        // The request is saved as JSON so onCreate can rebuild it with
        // AuthorizationRequest.fromJson after recreation.
        outState.putString("authRequest", this.authRequest.toJson().toString());

        if (this.eventSender != null) {
            this.eventSender.save(outState);
        }
    }

    /**
     * Decides between the two error results and starting the work. NOT_INSTALLED finishes with
     * -4000, an outdated app with -4001, and otherwise an IdentificationRunnable is queued on the
     * executor so it runs off the main thread.
     */
    public final void checkInstallAndAuthorize() {
        IdAppUtil.IdAppInstallState idAppInstallState;
        IdAppUtil.IdAppType idAppType = IdAppUtil.getIdAppType(this);

        if (idAppType == IdAppUtil.IdAppType.NOT_INSTALLED) {
            idAppInstallState = IdAppUtil.IdAppInstallState.NOT_INSTALLED;
        } else {
            long versionCode = IdAppUtil.getPackageVersionCode(this, "com.ixvano.android.idmanager");

            // Minimum ID app version per install type
            if (idAppType == IdAppUtil.IdAppType.PRE_INSTALLED) {
                // For example a pre-installed app at version 48999 needs an update, while 49000
                // counts as installed.
                if (versionCode < 49000L) {
                    idAppInstallState = IdAppUtil.IdAppInstallState.NEEDUPDATE;
                } else {
                    idAppInstallState = IdAppUtil.IdAppInstallState.INSTALLED;
                }
            } else if (idAppType == IdAppUtil.IdAppType.CF && versionCode < 1055000L) {
                idAppInstallState = IdAppUtil.IdAppInstallState.NEEDUPDATE;
            } else {
                idAppInstallState = IdAppUtil.IdAppInstallState.INSTALLED;
            }
        }

        if (idAppInstallState == IdAppUtil.IdAppInstallState.NOT_INSTALLED) {
            finishWithResult(-4000);
        } else if (idAppInstallState == IdAppUtil.IdAppInstallState.NEEDUPDATE) {
            finishWithResult(-4001);
        } else {
            // The single-thread executor runs queued tasks one at a time in order.
            Runnable runnable = new IdentificationRunnable(this, 14);
            this.executor.execute(runnable);
        }
    }
}
