/*
 * Helpers of the OpenID Connect sign-in: logging, argument and environment checks, error codes,
 * event records, and the authorization request and response. AuthorizationRequestBuilder makes a
 * request with a fresh random state, and its toUri gives the page that NetworkTask opens in a
 * browser. A redirect with an error maps through AuthError to a code, and one with a code is read
 * by AuthorizationResponseParser. AuthStateStore keeps the provider configuration in shared
 * preferences, and ServiceConfiguration and AuthorizationRequest both round-trip through JSON.
 */
package com.ixvano

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.UserManager
import android.util.Log
import com.ixvano.android.openidconnectsdk.auth.AuthSession
import com.ixvano.android.openidconnectsdk.auth.EventSender
import org.json.JSONObject
import java.security.SecureRandom
import java.util.Base64

/** The SDK's log. */
object DebugLog {
    private const val TAG = "OidcSdk"
    @JvmStatic fun log(message: String) { Log.d(TAG, message) }
    @JvmStatic fun log() = trace()
    @JvmStatic fun logDebug() = trace()
    @JvmStatic fun logWarning() { Log.w(TAG, Throwable().stackTrace.getOrNull(1)?.toString().orEmpty()) }
    @JvmStatic fun logError() = traceError()
    @JvmStatic fun logError(message: String) { Log.e(TAG, message) }
    /**
     * Logs element 1 of a fresh stack trace, which is the frame that called the method building
     * the Throwable. A trace that is too short logs an empty message.
     */
    @JvmStatic fun trace() { Log.v(TAG, Throwable().stackTrace.getOrNull(1)?.toString().orEmpty()) }
    @JvmStatic fun traceError() { Log.e(TAG, Throwable().stackTrace.getOrNull(1)?.toString().orEmpty()) }
}

object Preconditions {
    @JvmStatic
    fun <T> checkNotNull(value: T?, message: String): T = value ?: throw NullPointerException(message)

    @JvmStatic
    fun checkNotEmpty(value: String?, message: String): String {
        // null and empty strings both throw IllegalArgumentException with message. A blank string
        // such as a single space passes.
        require(!value.isNullOrEmpty()) { message }
        return value
    }
}

object StringListUtil {
    @JvmStatic
    fun join(values: List<String>): String = values.joinToString(" ")
}

/** The SDK screens' environment and bookkeeping. */
object ActivityHelper {
    /**
     * Holds a strong reference to each registered activity until it is unregistered. Registering
     * the same activity twice adds nothing.
     */
    private val activities = mutableSetOf<Activity>()

    @JvmStatic fun registerActivity(activity: Activity) { activities += activity }
    @JvmStatic fun unregisterActivity(activity: Activity) { activities -= activity }
    @JvmStatic fun onActivityCreated(activity: Activity) = registerActivity(activity)
    @JvmStatic fun onActivityDestroyed(activity: Activity) = unregisterActivity(activity)
    @JvmStatic fun getTimestamp(): Long = System.currentTimeMillis()

    /** The SDK runs from Android 8 on, as the app does. */
    @JvmStatic fun isSupportedEnvironment(context: Context): Boolean = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O

    /** A user whom the device's policy forbids to change accounts may not sign in here. */
    @JvmStatic fun isRestrictedEnvironment(context: Context): Boolean =
        context.getSystemService(UserManager::class.java)?.userRestrictions?.getBoolean(UserManager.DISALLOW_MODIFY_ACCOUNTS) == true

    @JvmStatic fun isNetworkConnected(context: Context): Boolean {
        // A missing connectivity service, no active network, or no capabilities for it all give
        // false. Only the INTERNET capability is checked, not whether the network was validated.
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return manager.getNetworkCapabilities(manager.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /** The SDK's result code for an error of the ID app's services: their codes pass through unchanged. */
    @JvmStatic fun getErrorMessage(context: Context, code: Int): Int = code

    /** Additional request parameters may not stand in for the standard ones. */
    @JvmStatic
    fun validateAdditionalParameters(parameters: Map<String, String>, standard: Set<String>): Map<String, String> {
        // Throws IllegalArgumentException on the first key found in standard and otherwise returns
        // the same map. With AuthorizationRequest.PARAMETERS as standard, a nonce key passes and a
        // state key throws.
        parameters.keys.forEach { require(it !in standard) { "Parameter $it is set by the request itself" } }
        return parameters
    }
}

/** An OAuth error that the sign-in ends with. */
open class AuthError(@JvmField val code: Int, @JvmField val error: String, @JvmField val description: String?) {
    companion object {
        private val CODES = mapOf(
            "invalid_request" to -1001, "unauthorized_client" to -1002, "access_denied" to -1003,
            "unsupported_response_type" to -1004, "invalid_scope" to -1005, "server_error" to -1006,
            "temporarily_unavailable" to -1007,
        )

        /** The error of an `error=` redirect; an error the protocol does not name is -1008. */
        @JvmStatic
        fun fromRedirectUri(uri: Uri): AuthError {
            val error = uri.getQueryParameter("error").orEmpty()
            // A missing error parameter becomes an empty string and so maps to -1008, while
            // access_denied gives -1003. The description is null when it is absent.
            return AuthError(CODES[error] ?: -1008, error, uri.getQueryParameter("error_description"))
        }

        @JvmStatic
        fun fromUri(uri: Uri) = fromRedirectUri(uri)
    }
}

object AuthErrors {
    /**
     * These codes, -1010 to -1013, lie outside the -1001 to -1008 range that redirect errors map
     * to, so the two kinds never share a code.
     */
    @JvmField val NO_RESPONSE = AuthError(-1010, "no_response", null)
    @JvmField val MISSING_REDIRECT = AuthError(-1011, "missing_redirect", null)
    @JvmField val INVALID_RESPONSE = AuthError(-1012, "invalid_response", null)
    @JvmField val STATE_MISMATCH = AuthError(-1013, "state_mismatch", null)
}

enum class EventUriType { REDIRECT }

/** One SDK event with its values, sent to [EventSender]. */
class AuthEventTracker private constructor(private val type: EventSender.Type, private val values: MutableMap<String, String>) {
    fun put(key: String, value: String) { values[key] = value }
    /**
     * Records only the sorted names of the extras, not their values, under intent plus kind. An
     * intent without extras records null.
     */
    fun putIntentInfo(kind: Int, intent: Intent) { values["intent$kind"] = intent.extras?.keySet()?.sorted().toString() }
    fun putException(e: Throwable) { values["exception"] = e.toString() }
    fun putTimestamp(time: Long) { values["timestamp"] = time.toString() }
    /**
     * The key is the type's lowercase name, redirect. The query is cleared, so code and state
     * values are never recorded.
     */
    fun putUri(uri: Uri, type: EventUriType) { values[type.name.lowercase()] = uri.buildUpon().clearQuery().build().toString() }
    fun send(context: Context) = EventSender.send(context, type, values)
    /**
     * Saves the type and the values as two strings that restore reads back.
     */
    fun save(bundle: Bundle) {
        bundle.putString("eventType", type.name)
        bundle.putString("eventValues", JSONObject(values as Map<*, *>).toString())
    }

    companion object {
        @JvmStatic
        fun create(type: EventSender.Type) = AuthEventTracker(type, mutableMapOf())

        @JvmStatic
        fun restore(bundle: Bundle): AuthEventTracker? {
            // Returns null when nothing was saved. A saved type name that the enum lacks makes
            // valueOf throw.
            val type = bundle.getString("eventType") ?: return null
            val json = JSONObject(bundle.getString("eventValues") ?: "{}")
            return AuthEventTracker(EventSender.Type.valueOf(type), json.keys().asSequence().associateWith { json.getString(it) }.toMutableMap())
        }
    }
}

/** The OpenID provider's endpoints, how the user signs in (2: the browser) and, through the ID app, the service key. */
class ServiceConfiguration(
    @JvmField val authorizationEndpoint: Uri,
    @JvmField val tokenEndpoint: Uri,
    @JvmField val registrationEndpoint: Uri?,
    @JvmField val userInfoEndpoint: Uri,
    @JvmField val issuer: String,
    @JvmField val jwksUri: String,
    @JvmField val authType: Int,
    @JvmField val serviceKey: String?,
) {
    /**
     * A null registrationEndpoint is left out, and a null serviceKey leaves no key because
     * JSONObject drops null values.
     */
    fun toJson(): JSONObject = JSONObject().put("authorizationEndpoint", authorizationEndpoint.toString())
        .put("tokenEndpoint", tokenEndpoint.toString()).put("userInfoEndpoint", userInfoEndpoint.toString())
        .put("issuer", issuer).put("jwksUri", jwksUri).put("authType", authType).put("serviceKey", serviceKey)
        .apply { registrationEndpoint?.let { put("registrationEndpoint", it.toString()) } }

    companion object {
        /**
         * Absent or empty optional fields read back as null. The exceptions are jwksUri, which
         * becomes an empty string, and authType, which becomes 0.
         */
        fun fromJson(json: JSONObject) = ServiceConfiguration(
            Uri.parse(json.getString("authorizationEndpoint")), Uri.parse(json.getString("tokenEndpoint")),
            json.optString("registrationEndpoint").takeIf { it.isNotEmpty() }?.let(Uri::parse),
            Uri.parse(json.getString("userInfoEndpoint")), json.getString("issuer"), json.optString("jwksUri"), json.optInt("authType"),
            json.optString("serviceKey").takeIf { it.isNotEmpty() },
        )
    }
}

/** The sign-in in progress: its provider configuration, and the last authorization response. */
class AuthState {
    @JvmField
    var configuration: ServiceConfiguration? = null

    @JvmField
    var lastResponse: AuthorizationResponse? = null
}

/** Keeps the current [AuthState] for the SDK's later steps. */
class AuthStateStore private constructor(private val context: Context) {
    /**
     * This is a getter, so the preferences are looked up on each access.
     */
    private val preferences get() = context.getSharedPreferences("oidc_session", Context.MODE_PRIVATE)

    fun replace(state: AuthState) {
        // Only the configuration is stored. A null configuration removes the key.
        preferences.edit().putString("service_config", state.configuration?.toJson()?.toString()).apply()
    }

    /** The stored configuration, with the response of the last authorization. */
    fun getCurrent() = AuthState().apply {
        configuration = preferences.getString("service_config", null)?.let { ServiceConfiguration.fromJson(JSONObject(it)) }
        // The response is not stored here: it is taken from AuthSession on each call, and each
        // call builds a new AuthState.
        lastResponse = AuthSession.authorizationResponse
    }

    companion object {
        /**
         * A null context throws at once through !!, and each call makes a new store.
         */
        @JvmStatic
        fun getInstance(context: Context?) = AuthStateStore(context!!)
    }
}

/** An authorization-code request. A fresh random `state` ties the redirect to it. */
class AuthorizationRequest(
    @JvmField val configuration: ServiceConfiguration,
    @JvmField val clientId: String,
    @JvmField val responseType: String,
    @JvmField val redirectUri: Uri,
    @JvmField val scope: String?,
    @JvmField val prompt: String?,
    @JvmField val state: String?,
    @JvmField val additionalParameters: Map<String, String>,
) {
    /**
     * Parameters are appended after whatever query the endpoint already has. A null scope, prompt
     * or state is left out, and additional parameters come last, in map order.
     */
    fun toUri(): Uri = configuration.authorizationEndpoint.buildUpon().apply {
        appendQueryParameter("response_type", responseType)
        appendQueryParameter("client_id", clientId)
        appendQueryParameter("redirect_uri", redirectUri.toString())
        scope?.let { appendQueryParameter("scope", it) }
        prompt?.let { appendQueryParameter("prompt", it) }
        state?.let { appendQueryParameter("state", it) }
        additionalParameters.forEach { (k, v) -> appendQueryParameter(k, v) }
    }.build()

    fun putEventInfo(tracker: AuthEventTracker) {
        // Only the client id and the endpoint go into the event; scope and state do not.
        tracker.put("clientId", clientId)
        tracker.put("authorizationEndpoint", configuration.authorizationEndpoint.toString())
    }

    /**
     * JSONObject drops a null scope, prompt or state, and fromJson reads absent or empty ones back
     * as null.
     */
    fun toJson(): JSONObject = JSONObject().put("configuration", configuration.toJson()).put("clientId", clientId)
        .put("responseType", responseType).put("redirectUri", redirectUri.toString()).put("scope", scope)
        .put("prompt", prompt).put("state", state).put("additionalParameters", JSONObject(additionalParameters as Map<*, *>))

    companion object {
        @JvmField
        val PARAMETERS = setOf("client_id", "response_type", "redirect_uri", "scope", "prompt", "state")

        @JvmStatic
        fun fromJson(json: JSONObject): AuthorizationRequest {
            val extra = json.getJSONObject("additionalParameters")
            return AuthorizationRequest(
                ServiceConfiguration.fromJson(json.getJSONObject("configuration")), json.getString("clientId"),
                json.getString("responseType"), Uri.parse(json.getString("redirectUri")),
                json.optString("scope").takeIf { it.isNotEmpty() }, json.optString("prompt").takeIf { it.isNotEmpty() },
                json.optString("state").takeIf { it.isNotEmpty() }, extra.keys().asSequence().associateWith { extra.getString(it) },
            )
        }
    }
}

class AuthorizationRequestBuilder(
    private val configuration: ServiceConfiguration,
    private val clientId: String,
    private val responseType: String,
    private val redirectUri: Uri,
) {
    @JvmField var scope: String? = null
    @JvmField var prompt: String? = null
    @JvmField var additionalParameters: Map<String, String> = emptyMap()

    /**
     * Each build draws 16 new random bytes. URL-safe Base64 without padding turns them into a
     * 22-character state.
     */
    fun build() = AuthorizationRequest(configuration, clientId, responseType, redirectUri, scope, prompt,
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(16).also { SecureRandom().nextBytes(it) }), additionalParameters)
}

/** The authorization code that the provider handed back, with the request's state. */
class AuthorizationResponse(@JvmField val request: AuthorizationRequest, @JvmField val state: String?, @JvmField val code: String)

class AuthorizationResponseParser(private val request: AuthorizationRequest) {
    private var state: String? = null
    private var code: String? = null

    /**
     * Each call replaces both values, and a missing parameter becomes null. The state is kept as
     * given, and build does not compare it with the request's.
     */
    fun parseUri(uri: Uri) {
        state = uri.getQueryParameter("state")
        code = uri.getQueryParameter("code")
    }

    /** A redirect without a code is no response. */
    fun build() = AuthorizationResponse(request, state, code ?: throw IllegalArgumentException("No authorization code"))
}

/** An SDK screen's result: the "result" extra, 0 on success. */
class ResultIntent() : Intent() {
    /** A failed result; [flags] are kept for the caller. */
    constructor(result: Int, flags: Int) : this() {
        putExtra("result", result)
        putExtra("flags", flags)
    }
}

/** Opens the provider's authorization page in a browser; [callback] gets 0, or -3 when no browser can. */
class NetworkTask(activity: Activity, url: String, callback: (Int) -> Unit) {
    init {
        // The callback runs inside the constructor, before the object is returned. It gets 0 once
        // the intent is started, or -3 when no activity handles it. Any other exception reaches
        // the caller, and then the callback is not called.
        callback(
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
                0
            } catch (e: ActivityNotFoundException) {
                -3
            }
        )
    }
}
