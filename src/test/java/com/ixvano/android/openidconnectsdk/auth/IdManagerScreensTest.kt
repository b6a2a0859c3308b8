package com.ixvano.android.openidconnectsdk.auth

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import com.ixvano.android.oidcsdk.auth.AuthorizationManager
import com.ixvano.stubs.IdManagerStandIn
import com.ixvano.testing.await
import android.content.pm.PackageInfo
import android.content.pm.Signature
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The SDK screens that go through the ID-manager app end at its trust gate when that app is not the trusted one. */
@RunWith(RobolectricTestRunner::class)
class IdManagerScreensTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    private fun securityCode(vararg extras: Pair<String, String>): Int {
        val intent = Intent(app, StartAuthSecurityCodeActivity::class.java)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        val controller = Robolectric.buildActivity(StartAuthSecurityCodeActivity::class.java, intent).create()
        if (!controller.get().isFinishing) controller.start().resume()
        return shadowOf(controller.get()).resultIntent.getIntExtra("result", 0)
    }

    @Test
    fun securityCodeScreenEndsAtTheTrustGate() {
        assertEquals("no service key", -10998, securityCode())
        assertEquals("bad option", -10998, securityCode("SERVICE_KEY" to "C1M02", "OPTION" to "7"))
        assertEquals("no ID app", -10997, securityCode("SERVICE_KEY" to "C1M02"))

        // An app under the ID manager's package name, but not signed by it, is refused the same way.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.ixvano.android.idmanager"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(ByteArray(32) { 7 }))
        })
        assertEquals(IdAppUtil.IdAppType.NOT_INSTALLED, IdAppUtil.getIdAppType(app))
        assertEquals(-10997, securityCode("SERVICE_KEY" to "C1M02"))
    }

    private fun authentication(serviceKey: String): org.robolectric.android.controller.ActivityController<AuthenticationActivity> {
        AuthManagerHolder.get(app).setAuthParams(AuthorizationManager.AuthParams(0, 0, 1, 0, "line", 0))
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService"),
            IdManagerStandIn(setOf("C1M02")))
        return Robolectric.buildActivity(AuthenticationActivity::class.java,
            Intent(app, AuthenticationActivity::class.java).putExtra("SERVICE_KEY", serviceKey)).setup()
    }

    @Test
    fun pureAuthorizationSignsInThroughTheIdAppScreen() {
        val screen = authentication("C1M02").get()
        await("the ID app's sign-in screen") { shadowOf(screen).peekNextStartedActivityForResult() != null }
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals("com.ixvano.android.idmanager.activity.OIDCAuthActivity", request.intent.component!!.className)
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("idapp://done?AuthOtp=otp-1")))
        assertEquals(0, shadowOf(screen).resultIntent.getIntExtra("result", -1))
        assertEquals("otp-1", AuthSession.authOtp)
    }

    @Test
    fun unknownServiceIsRefused() {
        val screen = authentication("OTHER").get()
        await("the refusal") { screen.isFinishing }
        assertEquals(IdManagerStandIn.REFUSED, shadowOf(screen).resultIntent.getIntExtra("result", 0))
    }

    @Test
    fun redirectCodesOfTheIdApp() {
        val screen = authentication("C1M02").get()
        assertEquals(-1011, screen.handleUri(null))
        assertEquals(-1003, screen.handleUri(Uri.parse("idapp://done?error=access_denied")))
        assertEquals(42, screen.handleUri(Uri.parse("idapp://done?id_error=42")))
        assertEquals(-999, screen.handleUri(Uri.parse("idapp://done?id_error=x")))
    }

    @Test
    fun idStatusScreenEndsAtTheTrustGateAndReportsTheStatusAfterIt() {
        fun screen(vararg extras: Pair<String, String>) = Robolectric.buildActivity(GetIdStatusActivity::class.java,
            Intent(app, GetIdStatusActivity::class.java).apply { extras.forEach { (k, v) -> putExtra(k, v) } })
        fun started(vararg extras: Pair<String, String>) = screen(*extras).create().also { if (!it.get().isFinishing) it.start().resume() }.get()
        assertEquals(-10998, shadowOf(started()).resultIntent.getIntExtra("result", 0))
        assertEquals("no trusted ID app", -10997, shadowOf(started("SERVICE_KEY" to "C1M02")).resultIntent.getIntExtra("result", 0))

        // Past the gate, as the screen's own steps run once it lets them through.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("com.ixvano.android.idmanager", "com.ixvano.android.idmanager.DimServiceAppService"),
            IdManagerStandIn(setOf("C1M02"), accounts = setOf("alice")))
        for ((account, expected) in listOf("alice" to 3, "bob" to -10010)) {
            val status = screen("SERVICE_KEY" to "C1M02", "ID" to account).create().get()
            Thread(com.ixvano.IdentificationRunnable(status, 13)).start()
            await("the status of $account") { status.isFinishing }
            val result = shadowOf(status).resultIntent
            assertEquals(expected, result.getIntExtra("result", 0))
            assertEquals(account, result.getStringExtra("id"))
        }
    }
}
