/*
 * Drives the SDK's ID-manager screens as Robolectric activities and checks the integer result
 * codes each one hands back in its result intent. Each screen is first run with no trusted ID app,
 * where it stops at the trust gate. Then IdManagerStandIn is bound under the ID manager's service
 * component, and the screen's later steps are run on a separate thread (IdentificationRunnable or
 * AuthStartTask) while the test polls with await. Replies from the ID app's own activities are fed
 * back through receiveResult or by calling the screen's handler directly. Several checks read
 * shared static state in AuthSession after a result.
 */
package com.ixvano.android.openidconnectsdk.auth

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.ixvano.android.oidcsdk.auth.AuthorizationManager
import com.ixvano.stubs.IdManagerStandIn
import com.ixvano.testing.await
import android.content.pm.PackageInfo
import android.content.pm.Signature
import androidx.test.core.app.ApplicationProvider
import com.ixvano.testing.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The SDK screens that go through the ID-manager app end at its trust gate when that app is not the trusted one. */
@RunWith(AndroidHost::class)
class IdManagerScreensTest {
    /**
     * The application context every screen is built on; the shadow bindings and package installs
     * made on it carry over to later steps of the same test.
     */
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Starts the security-code screen the way the system would: it is only started and resumed if
     * onCreate did not already finish it. It returns the "result" extra of its result intent, or 0
     * when that extra is missing.
     */
    private fun securityCode(vararg extras: Pair<String, String>): Int {
        val intent = Intent(app, StartAuthSecurityCodeActivity::class.java)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        val controller = Robolectric.buildActivity(StartAuthSecurityCodeActivity::class.java, intent).create()
        if (!controller.get().isFinishing) controller.start().resume()
        return shadowOf(controller.get()).resultIntent.getIntExtra("result", 0)
    }

    @Test
    fun securityCodeScreenEndsAtTheTrustGate() {
        // With no SERVICE_KEY extra the screen finishes with -10998, the same code that the "bad
        // option" case below expects.
        assertEquals("no service key", -10998, securityCode())
        assertEquals("bad option", -10998, securityCode("SERVICE_KEY" to "C1M02", "OPTION" to "7"))
        // A valid service key gets past the argument checks, so the missing ID app gives a
        // different code, -10997.
        assertEquals("no ID app", -10997, securityCode("SERVICE_KEY" to "C1M02"))

        // An app under the ID manager's package name, but not signed by it, is refused the same way.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            // The package name matches the ID manager's, but the signature below does not belong
            // to it.
            packageName = "com.ixvano.android.idmanager"
            // The `signatures` field of PackageInfo is deprecated on newer API levels but is still
            // what the shadow package manager reads here.
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(ByteArray(32) { 7 }))
        })
        // getIdAppType must report NOT_INSTALLED even though a package with that name is now
        // present, so the screen below gets the same -10997 as when no app was installed.
        assertEquals(IdAppUtil.IdAppType.NOT_INSTALLED, IdAppUtil.getIdAppType(app))
        assertEquals(-10997, securityCode("SERVICE_KEY" to "C1M02"))
    }

    /**
     * Builds the authentication screen behind a reachable ID manager. Auth params are set on the
     * shared AuthManagerHolder, IdManagerStandIn (which accepts only "C1M02") is bound under the
     * ID manager's service component so bindService reaches it, and only then is the activity run
     * through setup.
     */
    private fun authentication(serviceKey: String): org.robolectric.android.controller.ActivityController<AuthenticationActivity> {
        // Set before the activity is built, so the params are already in place when its lifecycle
        // runs in setup.
        AuthManagerHolder.get(app).setAuthParams(AuthorizationManager.AuthParams(0, 0, 1, 0, "line", 0))
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService"),
            IdManagerStandIn(setOf("C1M02")))
        return Robolectric.buildActivity(AuthenticationActivity::class.java,
            Intent(app, AuthenticationActivity::class.java).putExtra("SERVICE_KEY", serviceKey)).setup()
    }

    @Test
    fun pureAuthorizationSignsInThroughTheIdAppScreen() {
        val controller = authentication("C1M02")
        val screen = controller.get()
        // The sign-in screen is launched only after the bind completes, so the test polls for it
        // instead of reading it at once.
        await("the ID app's sign-in screen") { shadowOf(screen).peekNextStartedActivityForResult() != null }
        // Consumes the started intent; its component and its intent are checked and replied to
        // below.
        val request = shadowOf(screen).nextStartedActivityForResult
        // Sending the screen to the background while the ID app is in front must not finish it, or
        // the later result would have nowhere to go.
        controller.pause().saveInstanceState(Bundle()).stop()
        assertFalse("waits in the background for the ID app", screen.isFinishing)
        assertEquals("com.ixvano.android.idmanager.activity.OIDCAuthActivity", request.intent.component!!.className)
        // The ID app answers with a redirect that carries AuthOtp; the screen must return 0 and
        // store that value in the static AuthSession.authOtp.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("idapp://done?AuthOtp=otp-1")))
        assertEquals(0, shadowOf(screen).resultIntent.getIntExtra("result", -1))
        assertEquals("otp-1", AuthSession.authOtp)
    }

    @Test
    fun unknownServiceIsRefused() {
        // "OTHER" is not in the set the bound IdManagerStandIn accepts, so the screen finishes
        // with IdManagerStandIn.REFUSED.
        val screen = authentication("OTHER").get()
        await("the refusal") { screen.isFinishing }
        assertEquals(IdManagerStandIn.REFUSED, shadowOf(screen).resultIntent.getIntExtra("result", 0))
    }

    @Test
    fun redirectCodesOfTheIdApp() {
        val screen = authentication("C1M02").get()
        // handleUri maps redirects to codes: null gives -1011 and an `error` parameter gives
        // -1003. A numeric id_error is returned as it is (42 gives 42), and a non-numeric one such
        // as "x" gives -999.
        assertEquals(-1011, screen.handleUri(null))
        assertEquals(-1003, screen.handleUri(Uri.parse("idapp://done?error=access_denied")))
        assertEquals(42, screen.handleUri(Uri.parse("idapp://done?id_error=42")))
        assertEquals(-999, screen.handleUri(Uri.parse("idapp://done?id_error=x")))
    }

    @Test
    fun idStatusScreenEndsAtTheTrustGateAndReportsTheStatusAfterIt() {
        // Only builds the controller, with no lifecycle step, so each use below chooses how far
        // the screen runs.
        fun screen(vararg extras: Pair<String, String>) = Robolectric.buildActivity(GetIdStatusActivity::class.java,
            Intent(app, GetIdStatusActivity::class.java).apply { extras.forEach { (k, v) -> putExtra(k, v) } })
        // Mirrors the system start: a screen that finishes in onCreate is not started or resumed.
        fun started(vararg extras: Pair<String, String>) = screen(*extras).create().also { if (!it.get().isFinishing) it.start().resume() }.get()
        assertEquals(-10998, shadowOf(started()).resultIntent.getIntExtra("result", 0))
        assertEquals("no trusted ID app", -10997, shadowOf(started("SERVICE_KEY" to "C1M02")).resultIntent.getIntExtra("result", 0))

        // Past the gate, as the screen's own steps run once it lets them through.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService"),
            IdManagerStandIn(setOf("C1M02"), accounts = setOf("alice")))
        // The bound IdManagerStandIn knows only "alice", so "alice" is expected to give 3 and
        // "bob" to give -10010. Both results echo the account back under "id".
        for ((account, expected) in listOf("alice" to 3, "bob" to -10010)) {
            // Only created, so the gate does not run; the steps after it are run by
            // IdentificationRunnable on its own thread.
            val status = screen("SERVICE_KEY" to "C1M02", "ID" to account).create().get()
            Thread(com.ixvano.IdentificationRunnable(status, 13)).start()
            await("the status of $account") { status.isFinishing }
            val result = shadowOf(status).resultIntent
            assertEquals(expected, result.getIntExtra("result", 0))
            assertEquals(account, result.getStringExtra("id"))
        }
        // The same component can now no longer be bound, so the screen's bind fails and it
        // finishes with -10999.
        shadowOf(app).declareComponentUnbindable(ComponentName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService"))
        val unbound = screen("SERVICE_KEY" to "C1M02", "ID" to "alice").create().get()
        Thread(com.ixvano.IdentificationRunnable(unbound, 13)).start()
        await("the failed bind") { unbound.isFinishing }
        assertEquals(-10999, shadowOf(unbound).resultIntent.getIntExtra("result", 0))
    }

    /**
     * The ID manager's service component; the remaining tests bind to it.
     */
    private val idManager = ComponentName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService")

    /**
     * Int values are put as Int extras and every other value is cast to String, so a pair with any
     * other type throws ClassCastException.
     */
    private fun <T : Activity> intent(type: Class<T>, extras: Array<out Pair<String, Any>>) = Intent(app, type).apply {
        extras.forEach { (k, v) -> if (v is Int) putExtra(k, v) else putExtra(k, v as String) }
    }

    /** The screen as the system starts it: once it finishes in onCreate, it is not resumed. */
    private fun <T : Activity> start(type: Class<T>, vararg extras: Pair<String, Any>): T =
        Robolectric.buildActivity(type, intent(type, extras)).create().also { if (!it.get().isFinishing) it.start().resume() }.get()

    /**
     * Reads one extra of the result intent; the `!!` fails the test if the screen set no result
     * extras at all.
     */
    private fun result(screen: Activity, key: String) = shadowOf(screen).resultIntent.extras!!.get(key)

    private val request = arrayOf<Pair<String, Any>>("authType" to 0, "issuer" to "https://op.example", "clientId" to "app",
        "redirectUri" to "com.ixvano.android.photocollection:/cb", "scope" to "openid", "authorizationEndpointUri" to "https://op.example/authorize",
        "tokenEndpointUri" to "https://op.example/token", "userInfoEndpointUri" to "https://op.example/userinfo", "serviceKey" to "C1M02")

    @Test
    fun idAppAuthorizationChecksItsRequestEndsAtTheTrustGateAndAuthorizesAfterIt() {
        // With no extras at all the request check fails first, with -1.
        assertEquals("missing extras", -1, result(start(IdAppAuthorizationActivity::class.java), "result"))
        assertEquals("plain http", -1014, result(start(IdAppAuthorizationActivity::class.java, *request, "issuer" to "http://op.example"), "result"))
        // The full https request passes the check, so the missing trusted ID app decides the
        // result: -4000.
        assertEquals("no trusted ID app", -4000, result(start(IdAppAuthorizationActivity::class.java, *request), "result"))

        // Past the gate, as the screen's own steps run once it lets them through.
        shadowOf(app).setComponentNameAndServiceForBindService(idManager, IdManagerStandIn(setOf("C1M02")))
        // The appended serviceKey "OTHER" replaces "C1M02", so the bound IdManagerStandIn refuses
        // it.
        val refused = Robolectric.buildActivity(IdAppAuthorizationActivity::class.java,
            intent(IdAppAuthorizationActivity::class.java, arrayOf(*request, "serviceKey" to "OTHER"))).create().get()
        Thread(com.ixvano.IdentificationRunnable(refused, 14)).start()
        await("the refusal") { refused.isFinishing }
        assertEquals(IdManagerStandIn.REFUSED, result(refused, "result"))

        val screen = Robolectric.buildActivity(IdAppAuthorizationActivity::class.java, intent(IdAppAuthorizationActivity::class.java, request)).create().get()
        Thread(com.ixvano.IdentificationRunnable(screen, 14)).start()
        // The ID app's authorization screen is launched from the background thread's work, so the
        // test waits for it.
        await("the ID app's authorization screen") { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals("com.ixvano.android.idmanager.activity.OIDCAuthActivity", started.intent.component!!.className)
        // Matches the request's redirectUri and carries code "c1"; the state value is appended per
        // case.
        val redirect = "com.ixvano.android.photocollection:/cb?code=c1&state="
        // A state that does not equal the one in the screen's authRequest is rejected with -1013
        // before any code is used.
        assertEquals("forged state", -1013, screen.handleAuthResponse(Uri.parse(redirect + "forged")))
        // Echoing the screen's own state lets the response through: the result is 0 and the code
        // "c1" lands in AuthSession.authorizationResponse.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(redirect + screen.authRequest.state)))
        assertEquals(0, result(screen, "result"))
        assertEquals("c1", AuthSession.authorizationResponse!!.code)
    }

    @Test
    fun identificationEndsAtTheTrustGateAndRelaysTheIdAppsCheckAfterIt() {
        // These screens report under "errorCode" rather than "result": a missing OpenID gives
        // -6010, and with an OpenID the missing trusted app gives -6000.
        assertEquals("no OpenID", -6010, result(start(OIDCIdentificationActivity::class.java, "SERVICE_KEY" to "C1M02"), "errorCode"))
        assertEquals("no trusted ID app", -6000, result(start(OIDCIdentificationActivity::class.java, "SERVICE_KEY" to "C1M02", "OpenID" to "alice"), "errorCode"))

        shadowOf(app).setComponentNameAndServiceForBindService(idManager, IdManagerStandIn(setOf("C1M02")))
        val extras = arrayOf<Pair<String, Any>>("SERVICE_KEY" to "C1M02", "OpenID" to "alice")
        val screen = Robolectric.buildActivity(OIDCIdentificationActivity::class.java, intent(OIDCIdentificationActivity::class.java, extras)).create().get()
        Thread(com.ixvano.IdentificationRunnable(screen, 18)).start()
        await("the ID app's identification screen") { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val started = shadowOf(screen).nextStartedActivityForResult
        // The OpenID extra given to the screen is passed on to the ID app's screen unchanged.
        assertEquals("alice", started.intent.getStringExtra("OpenID"))
        // The base reply; each use copies it with Intent(reply) and adds its own sessionParam.
        val reply = Intent().putExtra("openIDCheckResult", 1).putExtra("errorCode", 0)
        // Echoing the sessionParam the screen sent makes the reply match its session, so errorCode
        // 0 and openIDCheckResult 1 are relayed.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, Intent(reply).putExtra("sessionParam", started.intent.getStringExtra("sessionParam")))
        assertEquals(0, result(screen, "errorCode"))
        assertEquals(1, result(screen, "openIDCheckResult"))

        val other = Robolectric.buildActivity(OIDCIdentificationActivity::class.java, intent(OIDCIdentificationActivity::class.java, extras)).create().get()
        // A sessionParam that differs from the one this screen holds is turned into errorCode -1.
        other.onActivityResult(3, Activity.RESULT_OK, Intent(reply).putExtra("sessionParam", "another session"))
        assertEquals("session mismatch", -1, result(other, "errorCode"))
    }

    @Test
    fun tokenAndCheckScreensEndAtTheTrustGate() {
        // Without a trusted ID app the token screen answers -6000 with an empty auth_token_key.
        val token = start(OIDCGetAuthTokenActivity::class.java, "SERVICE_KEY" to "C1M02")
        assertEquals(-6000, result(token, "errorCode"))
        assertEquals("", result(token, "auth_token_key"))
        // With no d_account_id_key, both the error code and the check result are -1.
        val noAccount = start(OIDCCheckDAccountIDActivity::class.java, "SERVICE_KEY" to "C1M02")
        assertEquals(-1, result(noAccount, "errorCode"))
        assertEquals(-1, result(noAccount, "d_account_id_check_result"))
        // A missing open_id_key gives -999; once the key is present, the missing trusted app gives
        // -6000.
        assertEquals("no OpenID", -999, result(start(OIDCCheckOpenIDActivity::class.java, "SERVICE_KEY" to "C1M02"), "errorCode"))
        assertEquals(-6000, result(start(OIDCCheckOpenIDActivity::class.java, "SERVICE_KEY" to "C1M02", "open_id_key" to "alice"), "errorCode"))
    }

    @Test
    fun tokenAndCheckScreensAnswerFromTheIdAppAfterTheGate() {
        val standIn = IdManagerStandIn(setOf("C1M02"), accounts = setOf("alice"))
        // The binding applies only to intents for the ID manager's component with action
        // "DimServiceAppOIDCService", and it serves standIn.Settings().
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setComponent(idManager).setAction("DimServiceAppOIDCService"), idManager, standIn.Settings())
        // Creates the screen without resuming it, runs AuthStartTask on another thread and waits
        // until the screen finishes, so every call below returns a screen that already has its
        // result.
        fun run(type: Class<out OIDCBaseActivity>, vararg extras: Pair<String, Any>): OIDCBaseActivity {
            val screen = Robolectric.buildActivity(type, intent(type, extras)).create().get()
            Thread(com.ixvano.AuthStartTask(screen)).start()
            await("the answer of ${type.simpleName}") { screen.isFinishing }
            return screen
        }
        // A known service key gets the token "token-C1M02".
        assertEquals("token-C1M02", result(run(OIDCGetAuthTokenActivity::class.java, "SERVICE_KEY" to "C1M02"), "auth_token_key"))
        // "OTHER" is refused: errorCode -1 and an empty one-time token.
        val refused = run(OIDCGetOneTimeTokenActivity::class.java, "SERVICE_KEY" to "OTHER")
        assertEquals(-1, result(refused, "errorCode"))
        assertEquals("", result(refused, "one_time_token_key"))
        // "alice" is in the accounts that IdManagerStandIn knows, so its check result is 1; "bob"
        // below is not, so his is 0.
        assertEquals(1, result(run(OIDCCheckDAccountIDActivity::class.java, "SERVICE_KEY" to "C1M02", "d_account_id_key" to "alice"), "d_account_id_check_result"))
        assertEquals(0, result(run(OIDCCheckOpenIDActivity::class.java, "SERVICE_KEY" to "C1M02", "open_id_key" to "bob"), "open_id_check_result"))
    }
}
