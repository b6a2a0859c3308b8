// Stand-in for the ID-manager app's sign-in service (com.ixvano.android.idmanager/.DimServiceAppService), a sign-in
// program that is not rebuilt. It answers the SDK's startAuth: a known service key is signed in (code 0), any
// other is refused (-8001); and getIdStatus: a known account is reported signed in (status 3, the default ID),
// any other as not found (-10). Its [Settings] answers the token and check requests of the action
// "DimServiceAppOIDCService": a token for a known service key, a check that is 1 for a known account and 0 otherwise.
// A run registers it with Robolectric as the bound service of that component. It does not make the ID-manager app
// trusted: IdAppUtil's signature check still refuses it.
package com.ixvano.stubs

import com.ixvano.AuthCallbackStub
import com.ixvano.AuthResultListener
import com.ixvano.OidcAuthService
import com.ixvano.SettingsService

class IdManagerStandIn(private val knownServiceKeys: Set<String>, private val accounts: Set<String> = emptySet()) : OidcAuthService.Stub() {
    override fun startAuth(type: Int, serviceKey: String?, callback: AuthCallbackStub?): Int {
        callback?.onCode(0, if (serviceKey in knownServiceKeys) 0 else REFUSED)
        return 0
    }

    override fun getIdStatus(serviceKey: String?, id: String?, tokenStatusCode: String?, callback: AuthCallbackStub?): Int {
        if (serviceKey !in knownServiceKeys) return REFUSED
        if (id in accounts) callback?.onEvent(SIGNED_IN, 0, id, true, false, true)
        else callback?.onEvent(NOT_FOUND, 0, id, false, false, false)
        return 0
    }

    /** The settings service: tokens and account checks, answered with the caller's session parameter. */
    inner class Settings : SettingsService.Stub() {
        private fun answer(serviceKey: String?, sessionParam: String?, listener: AuthResultListener?, result: () -> String): Int {
            if (serviceKey !in knownServiceKeys) return REFUSED
            listener?.onAuthResult(0, result(), sessionParam)
            return 0
        }

        override fun getAuthToken(serviceKey: String?, sessionParam: String?, listener: AuthResultListener?) =
            answer(serviceKey, sessionParam, listener) { "token-$serviceKey" }

        override fun getOneTimeToken(serviceKey: String?, sessionParam: String?, listener: AuthResultListener?) =
            answer(serviceKey, sessionParam, listener) { "otp-$serviceKey" }

        override fun checkDAccountId(serviceKey: String?, accountId: String?, sessionParam: String?, listener: AuthResultListener?) =
            answer(serviceKey, sessionParam, listener) { if (accountId in accounts) "1" else "0" }

        override fun checkOpenId(serviceKey: String?, openId: String?, sessionParam: String?, listener: AuthResultListener?) =
            answer(serviceKey, sessionParam, listener) { if (openId in accounts) "1" else "0" }

        override fun startSettings(serviceKey: String?, sessionParam: String?, listener: AuthResultListener?): Int {
            listener?.onSettingsResult(if (serviceKey in knownServiceKeys) 0 else REFUSED, sessionParam)
            return 0
        }

        override fun startSettingsRequest(serviceKey: String?, listener: AuthResultListener?) = startSettings(serviceKey, null, listener)
    }

    companion object {
        const val SIGNED_IN = 3
        const val NOT_FOUND = -10
        const val REFUSED = -8001
    }
}
