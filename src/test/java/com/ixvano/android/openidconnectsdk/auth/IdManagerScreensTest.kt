package com.ixvano.android.openidconnectsdk.auth

import android.content.Intent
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
}
