package com.ixvano.android.photocollection

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixvano.WebEndpoint
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.newsletter.db.entity.Newsletter
import com.ixvano.stubs.AplServer
import com.ixvano.stubs.CloudServer
import com.ixvano.testing.screenText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app under Robolectric, the Android host here (the README's start command): the Application from the
 * manifest, with the stand-in servers on 127.0.0.1, then the launcher activity or the one named by -Dactivity,
 * and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<PhotoCloudApplication>()
        AplServer(Newsletter.Service.entries.associate { it.id to it.basicAuthHeader }).use { apl -> CloudServer().use { cloud ->
            WebEndpoint.APL.set(app, apl.url)
            WebEndpoint.CLOUD.set(app, cloud.url)
            println("Started ${app.javaClass.name} (stand-ins: newsletter server ${apl.url}, cloud server ${cloud.url})")
            val name = System.getProperty("activity")?.takeIf { it.isNotBlank() }
                ?: app.packageManager.getLaunchIntentForPackage(app.packageName)?.component?.className
            if (name == null) {
                println("No launcher activity is declared; name one with -Dactivity=<class>")
                return
            }
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, Intent()).setup()
            shadowOf(Looper.getMainLooper()).idle()
            println("Screen ${name.substringAfterLast('.')}:")
            screenText(controller.get().window.decorView).forEach { println("  $it") }
        } }
    }
}
