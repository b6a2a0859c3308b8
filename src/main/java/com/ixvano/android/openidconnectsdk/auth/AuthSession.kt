package com.ixvano.android.openidconnectsdk.auth

import android.content.Context
import android.net.Uri
import com.ixvano.AuthError
import com.ixvano.AuthorizationResponse

/**
 * The SDK's sign-in session: the app context, the redirect URI that the browser handed back, and the outcome
 * of the last authorization, which the caller reads after a screen returns.
 */
class AuthSession private constructor() {
    companion object {
        @JvmField
        var appContext: Context? = null

        /** The redirect URI of the authorization in progress, set by [RedirectActivity]. */
        @JvmField
        var redirectUri: Uri? = null

        @JvmStatic
        var authorizationResponse: AuthorizationResponse? = null
            private set

        @JvmStatic
        var authorizationError: AuthError? = null
            private set

        @JvmStatic
        var errorCode: Int = 0
            private set

        /** The one-time token that the ID app handed back in the last sign-in through it. */
        @JvmStatic
        var authOtp: String? = null

        private val instance = AuthSession()

        @JvmStatic
        fun getInstance(context: Context): AuthSession {
            appContext = context.applicationContext
            return instance
        }

        @JvmStatic
        fun setAuthorizationResult(response: AuthorizationResponse?, error: AuthError?) {
            authorizationResponse = response
            authorizationError = error
            redirectUri = null
        }

        @JvmStatic
        fun setErrorCode(code: Int) {
            errorCode = code
        }
    }
}

/** Which SDK screen a browser redirect goes back to: 1 and 2 mean an authentication is in progress. */
class AuthState {
    companion object {
        @JvmField
        var status = 0
    }
}

/** Where SDK events go: the debug log. */
object EventSender {
    enum class Type { API_START, API_END, CONNECTION_START, CONNECTION_END }

    fun send(context: Context, type: Type, values: Map<String, String>) {
        com.ixvano.DebugLog.log("event $type ${context.packageName} $values")
    }
}
