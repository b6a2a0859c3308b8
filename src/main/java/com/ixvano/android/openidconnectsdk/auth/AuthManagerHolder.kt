/*
 * Keeps one cached holder of auth parameters tied to the current AuthorizationManager, so
 * parameters stored with setAuthParams can be read back through get(context) while that same
 * manager instance is in use.
 */
package com.ixvano.android.openidconnectsdk.auth

import android.content.Context
import com.ixvano.android.oidcsdk.auth.AuthorizationManager

/** The SDK's parameters for its screens, kept beside its AuthorizationManager. */
class AuthManagerHolder private constructor(val manager: AuthorizationManager) {
    private var authParams: AuthorizationManager.AuthParams? = null

    fun getAuthParams(): AuthorizationManager.AuthParams? = authParams

    fun setAuthParams(params: AuthorizationManager.AuthParams) {
        authParams = params
    }

    companion object {
        private var holder: AuthManagerHolder? = null

        @JvmStatic
        @Synchronized
        fun get(context: Context): AuthManagerHolder {
            val manager = AuthorizationManager.getInstance(context)
            // An identity check: when getInstance yields a different manager, a fresh holder with
            // null params replaces the cached one.
            return holder?.takeIf { it.manager === manager } ?: AuthManagerHolder(manager).also { holder = it }
        }
    }
}
