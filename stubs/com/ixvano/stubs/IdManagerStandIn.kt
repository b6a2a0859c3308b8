// Stand-in for the ID-manager app's sign-in service (com.ixvano.android.idmanager/.DimServiceAppService), a sign-in
// program that is not rebuilt. It answers the SDK's startAuth: a known service key is signed in (code 0), any
// other is refused (-8001); and getIdStatus: a known account is reported signed in (status 3, the default ID),
// any other as not found (-10). A run registers it with Robolectric as the bound service of that component. It does not
// make the ID-manager app trusted: IdAppUtil's signature check still refuses it.
package com.ixvano.stubs

import com.ixvano.AuthCallbackStub
import com.ixvano.OidcAuthService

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

    companion object {
        const val SIGNED_IN = 3
        const val NOT_FOUND = -10
        const val REFUSED = -8001
    }
}
