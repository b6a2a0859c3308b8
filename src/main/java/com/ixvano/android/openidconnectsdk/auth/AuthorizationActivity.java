/*
 * Runs one OpenID Connect authorization from start to finish and hands a numeric result code back
 * to the caller. On a fresh launch, onCreate checks the environment, validates the endpoints and
 * options in the launch intent, stores a new AuthState and builds the AuthorizationRequest. On a
 * recreated instance, onCreate restores the request from the saved bundle instead. The first
 * onResume sends the request URI to a NetworkTask. A later onResume passes the redirect held in
 * AuthSession to handleRedirect. Each exit goes through finishWithResult, which also sends the end
 * event held in eventTracker.
 */
package com.ixvano.android.openidconnectsdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixvano.ActivityHelper;
import com.ixvano.AuthError;
import com.ixvano.AuthErrors;
import com.ixvano.AuthEventTracker;
import com.ixvano.AuthState;
import com.ixvano.AuthStateStore;
import com.ixvano.AuthorizationRequest;
import com.ixvano.AuthorizationRequestBuilder;
import com.ixvano.AuthorizationResponse;
import com.ixvano.AuthorizationResponseParser;
import com.ixvano.DebugLog;
import com.ixvano.EventUriType;
import com.ixvano.NetworkTask;
import com.ixvano.Preconditions;
import com.ixvano.ServiceConfiguration;
import com.ixvano.StringListUtil;
import com.ixvano.UploadFutureResolver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationActivity extends Activity
{
    /**
     * Stays false until the first onResume sends the request. It is saved in the bundle, so a
     * recreated activity handles the redirect instead of sending the request again.
     */
    public boolean authStarted = false;
    /**
     * Built in onCreate or restored from JSON. It supplies the request URI, the expected state and
     * the response parser, and onSaveInstanceState serializes it.
     */
    public AuthorizationRequest authRequest;

    /**
     * Set in onCreate when startOptions has bit 1 or bit 4, and kept across recreation.
     */
    public boolean isWebView = false;
    
    /**
     * Set from bit 2 of startOptions and kept across recreation.
     */
    public boolean hideWebViewActionBar = false;

    /**
     * Holds the end event until finishWithResult adds the result code and sends it. Every use
     * checks it for null.
     */
    public AuthEventTracker eventTracker = null;

    @Override
    public final void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // Paired with unregisterActivity in onDestroy.
        ActivityHelper.registerActivity(this);

        // A null bundle means a fresh launch. Otherwise the request was already built and is
        // restored below.
        if (savedState == null) {
            // Create new event tracker and record event
            eventTracker = AuthEventTracker.create(EventSender.Type.API_END);
            // The start event is sent at once with the launch intent's details. The end tracker
            // above waits until the activity finishes.
            AuthEventTracker startTracker = AuthEventTracker.create(EventSender.Type.API_START);
            startTracker.putIntentInfo(2, getIntent());
            startTracker.send(this);
            
            // The environment is checked before any extras are read.
            if (!ActivityHelper.isSupportedEnvironment(this))
            {
                finishWithResult(-17000);
                return;
            }
            if (ActivityHelper.isRestrictedEnvironment(this)) {
                finishWithResult(-17001);
                return;
            }

            Intent startingIntent = getIntent();

            // Extract the config fields
            String issuer = startingIntent.getStringExtra("issuer");
            String clientId = startingIntent.getStringExtra("clientId");
            String redirectUri = startingIntent.getStringExtra("redirectUri");
            String scope = startingIntent.getStringExtra("scope");

            // Extract the endpoints
            String authorizationUrl = startingIntent.getStringExtra("authorizationEndpointUri");
            String tokenUrl = startingIntent.getStringExtra("tokenEndpointUri");
            String userInfoUrl = startingIntent.getStringExtra("userInfoEndpointUri");

            // Extract the non-standard arguments
            String prompt = startingIntent.getStringExtra("prompt");
            String authif = startingIntent.getStringExtra("authif");
            String idauth = startingIntent.getStringExtra("idauth");
            String authsp = startingIntent.getStringExtra("authsp");
            String authiden = startingIntent.getStringExtra("authiden");
            String uilocales = startingIntent.getStringExtra("uiLocales");
            String authOtp = startingIntent.getStringExtra("authOtp");
            int startOptions = startingIntent.getIntExtra("startOptions", 0);

            // All seven values are required. Any null or empty one ends with -1 before anything is
            // parsed.
            if (TextUtils.isEmpty(issuer) || TextUtils.isEmpty(clientId)
                    || TextUtils.isEmpty(redirectUri) || TextUtils.isEmpty(scope)
                    || TextUtils.isEmpty(authorizationUrl) || TextUtils.isEmpty(tokenUrl)
                    || TextUtils.isEmpty(userInfoUrl)) {
                finishWithResult(-1);
                return;
            }

            if (!issuer.startsWith("https") || !authorizationUrl.startsWith("https")
                    || !tokenUrl.startsWith("https") || !userInfoUrl.startsWith("https")) {
                finishWithResult(-1014);
                return;
            }

            boolean isWeb;
            boolean isCustomTabs;

            // Start options 1 and 4 must not be combined
            if (((startOptions & 1) != 0)
                    && ((startOptions & 4) != 0)) {
                finishWithResult(-1);
                return;
            } else {
                isWeb = (startOptions & 1) != 0;
                isCustomTabs = (startOptions & 4) != 0;
            }

            // Parsing, building or URL-decoding failures in this block all end the activity with
            // -1 after the exception is put on the end tracker.
            try {
                // Construct the service config data
                ServiceConfiguration serviceConfiguration = new ServiceConfiguration(
                        Uri.parse(authorizationUrl),
                        Uri.parse(tokenUrl),
                        null,
                        Uri.parse(userInfoUrl),
                        issuer,
                        "",
                        2,
                        null
                );

                // getInstance is called before the static appContext is read.
                AuthSession.getInstance(this);
                AuthStateStore store = AuthStateStore.getInstance(AuthSession.appContext);
                // The new AuthState carries only this configuration and is passed to store.replace
                // before the request is built.
                AuthState authState = new AuthState();
                authState.configuration = serviceConfiguration;
                store.replace(authState);

                AuthorizationRequestBuilder requestBuilder =
                        new AuthorizationRequestBuilder(
                                serviceConfiguration,
                                clientId,
                                "code",
                                Uri.parse(redirectUri));
                if (TextUtils.isEmpty(scope)) {
                    requestBuilder.scope = null;
                } else {
                    // The scope is split on runs of spaces, so "openid  profile" gives two scopes.
                    // A leading space would give an empty first element.
                    String[] scopes = scope.split(" +");
                    requestBuilder.scope = StringListUtil.join(
                            Arrays.asList(scopes == null ? new String[0] : scopes));
                }
                if (!TextUtils.isEmpty(prompt)) {
                    if (prompt != null) {
                        Preconditions.checkNotEmpty(prompt, "prompt must be null or non-empty");
                    }
                    requestBuilder.prompt = prompt;
                }

                // Add the non-standard additional parameters if present
                HashMap<String, String> additional = new HashMap<>();
                if (!TextUtils.isEmpty(authif)) {
                    additional.put("authif", authif);
                }
                if (!TextUtils.isEmpty(idauth)) {
                    additional.put("idauth", idauth);
                }
                if (!TextUtils.isEmpty(authsp)) {
                    additional.put("authsp", authsp);
                }
                if (!TextUtils.isEmpty(authiden)) {
                    additional.put("authiden", authiden);
                }
                if (!TextUtils.isEmpty(uilocales)) {
                    additional.put("ui_locales", uilocales);
                }
                if (!TextUtils.isEmpty(authOtp)) {
                    additional.put("AuthOtp", URLDecoder.decode(authOtp, "UTF-8"));
                }
                // The map is checked against AuthorizationRequest.PARAMETERS only when it has at
                // least one entry. Otherwise the builder's additionalParameters is left as it was.
                if (0 < additional.size()) {
                    requestBuilder.additionalParameters =
                            ActivityHelper.validateAdditionalParameters(additional, AuthorizationRequest.PARAMETERS);
                }

                authRequest = requestBuilder.build();
            } catch (NullPointerException | IllegalArgumentException | UnsupportedEncodingException e) {
                DebugLog.traceError();
                if (eventTracker != null) {
                    eventTracker.putException(e);
                    eventTracker.putTimestamp(ActivityHelper.getTimestamp());
                }
                finishWithResult(-1);
                return;
            }

            // Either bit 1 or bit 4 turns on isWebView, while bit 2 sets the action bar flag on
            // its own.
            if (isWeb ) {
                isWebView = true;
            }
            if ((startOptions & 2) != 0) {
                hideWebViewActionBar = true;
            }

            if (isCustomTabs) {
                isWebView = true;
            }

        } else {
            // Restore event tracker
            eventTracker = AuthEventTracker.restore(savedState);

            // A missing or unparsable request sets session error -908 and ends the activity with
            // -999, because the redirect can't be checked without it.
            authStarted = savedState.getBoolean("authStarted", false);
            String authRequestJson = savedState.getString("authRequest", null);
            try {
                Preconditions.checkNotNull(authRequestJson, "json string cannot be null");
                authRequest = AuthorizationRequest.fromJson(new JSONObject(authRequestJson));
            } catch (JSONException | NullPointerException ex) {
                DebugLog.traceError();
                AuthSession.getInstance(this);
                AuthSession.setErrorCode(-908);
                if (eventTracker != null) {
                    eventTracker.putException(ex);
                    eventTracker.putTimestamp(ActivityHelper.getTimestamp());
                }
                finishWithResult(-999);
                return;
            }
            isWebView = savedState.getBoolean("isWebView", false);
            hideWebViewActionBar = savedState.getBoolean("hideWebViewActionBar", false);
        }

    }

    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        ActivityHelper.unregisterActivity(this);
    }


    @Override
    public final void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // This updates what getIntent returns. The redirect itself is read from
        // AuthSession.redirectUri, not from this intent.
        setIntent(intent);
    }


    @Override
    public final void onResume()
    {
        super.onResume();
        // The flag is set before the request goes out, so the next resume, after the browser step,
        // takes the redirect branch.
        if (!authStarted) {
            authStarted = true;
            if (eventTracker != null) {
                AuthEventTracker tracker =
                        AuthEventTracker.create(EventSender.Type.CONNECTION_START);
                authRequest.putEventInfo(tracker);
                tracker.send(this);
            }
            // With no network connection, the activity ends with -2 and sends no request.
            if (ActivityHelper.isNetworkConnected(this)) {
                new NetworkTask(this, authRequest.toUri().toString(),
                        new UploadFutureResolver(this, 1));
            } else {
                finishWithResult(-2);
            }
        } else {
            // Check the AuthSession for a redirect Uri
            int result = AuthSession.redirectUri != null ? handleRedirect(AuthSession.redirectUri) :
                    handleRedirect(null);
            finishWithResult(result);
        }
    }


    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("authStarted", authStarted);
        // This needs authRequest to be non-null. Each path that leaves it null has already called
        // finish.
        outState.putString("authRequest", authRequest.toJson().toString());
        outState.putBoolean("isWebView", isWebView);
        outState.putBoolean("hideWebViewActionBar", hideWebViewActionBar);
        if (eventTracker != null) {
            // Saving the tracker lets onCreate restore it with AuthEventTracker.restore.
            eventTracker.save(outState);
        }
    }


    @Override
    public final void onBackPressed()
    {
        // Back navigation is ignored
    }


    /**
     * Processes the redirect URI and stores the result in the AuthSession.
     *
     * @param redirectUri the redirect URI, or null if none was received
     * @return 0 for success, -1011 if no redirect URI was received, -999 if the response
     * could not be parsed, otherwise the code of the error
     */
    public final int handleRedirect(Uri redirectUri)
    {
        // Checks run in a fixed order: a missing redirect, then an error parameter, then parsing,
        // then the state comparison. Each failure stores a null response with its error in
        // AuthSession.
        if (redirectUri == null) {
            AuthError error = AuthErrors.MISSING_REDIRECT;
            AuthSession.getInstance(this);
            AuthSession.setAuthorizationResult(null, error);
            return -1011;
        }
        ActivityHelper.getTimestamp();
        if (eventTracker != null) {
            AuthEventTracker tracker = AuthEventTracker.create(EventSender.Type.CONNECTION_END);
            tracker.putUri(redirectUri, EventUriType.REDIRECT);
            tracker.send(this);
        }
        ActivityHelper.getTimestamp();
        // Only the presence of an error parameter is tested, so "?error=access_denied&state=x"
        // returns the error's code without parsing the response or checking its state.
        if (redirectUri.getQueryParameterNames().contains("error")) {
            // OpenID Connect error in redirect
            AuthError error = AuthError.fromRedirectUri(redirectUri);
            AuthSession.getInstance(this);
            AuthSession.setAuthorizationResult(null, error);
            return error.code;
        }

        // No error detected, try to process the parameters
        AuthorizationResponse authorizationResponse;
        try {
            AuthorizationResponseParser responseParser =
                    new AuthorizationResponseParser(authRequest);
            responseParser.parseUri(redirectUri);
            authorizationResponse = responseParser.build();
        } catch (RuntimeException ex) {
            DebugLog.traceError();
            AuthSession.getInstance(this);
            AuthSession.setAuthorizationResult(null, AuthErrors.INVALID_RESPONSE);
            AuthSession.getInstance(this);
            AuthSession.setErrorCode(-919);
            if (eventTracker != null) {
                eventTracker.putException(ex);
                eventTracker.putTimestamp(ActivityHelper.getTimestamp());
            }
            return -999;
        }

        // The state of the response must match the state of the request
        String requestState = authRequest.state;
        String responseState = authorizationResponse.state;
        // null and null match, and "abc" and "abc" match. null against "abc" is a mismatch, and so
        // is "abc" against null, because equals(null) is false.
        if (requestState == null && responseState != null
                || requestState != null && !requestState.equals(responseState)) {
            AuthError error = AuthErrors.STATE_MISMATCH;
            AuthSession.getInstance(this);
            AuthSession.setAuthorizationResult(null, error);
            return error.code;
        }

        AuthSession.getInstance(this);
        AuthSession.setAuthorizationResult(authorizationResponse, null);

        return 0;
    }


    /**
     * Sets the result of the activity and finishes it.
     *
     * @param failureCode the result code returned to the caller
     */
    public final void finishWithResult(int failureCode)
    {
        if (eventTracker != null) {
            eventTracker.put("result", String.valueOf(failureCode));
            eventTracker.send(this);
        }

        DebugLog.trace();

        Intent data = new Intent();
        data.putExtra("result", failureCode);
        // RESULT_OK is set for both success and failure, so callers must read the "result" extra
        // to tell the outcome.
        setResult(Activity.RESULT_OK, data);
        finish();
    }
    
}
