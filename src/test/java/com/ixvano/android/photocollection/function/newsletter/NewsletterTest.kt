/*
 * Runs the newsletter jobs against TestServers.apl, entering them where Firebase and Android
 * would. FcmListenerService.onNewToken registers tokens, onMessageReceived takes pushes, and
 * NotificationReceiver reports taps. NewsletterRepository's consent, permission and expiry calls
 * are also checked. Each Newsletter.Service entry holds a dataId, and server.registrations maps
 * these ids to records with the token and the opened message ids. stored() reads the newsletter
 * table through its LiveData.
 */
package com.ixvano.android.photocollection.function.newsletter

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.ixvano.NewsletterBroadcastManager
import com.ixvano.WebEndpoint
import com.ixvano.android.photocollection.function.newsletter.db.entity.Newsletter
import com.ixvano.android.photocollection.function.newsletter.repository.NewsletterRepository
import com.ixvano.android.photocollection.function.notification.NotificationReceiver
import com.ixvano.android.photocollection.function.push.FcmListenerService
import com.ixvano.testing.AndroidHost
import com.ixvano.testing.TestServers
import com.ixvano.testing.await
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDateTime

/** The newsletter jobs against the APL stand-in server, started the way Firebase and Android start them. */
@RunWith(AndroidHost::class)
class NewsletterTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private val server = TestServers.apl

    @Before
    fun pointAtTheStandIn() {
        WebEndpoint.APL.set(context, server.url)
        CookieManager.getInstance().setCookie(WebEndpoint.DEFAULT.url(), "g_smt_pasrp=session-1")
    }

    /**
     * Builds a new service through its create lifecycle for each call.
     */
    private fun service() = Robolectric.buildService(FcmListenerService::class.java).create().get()

    /**
     * Every service entry needs a dataId whose server record holds the token, so a null dataId or
     * a missing record makes this false.
     */
    private fun registeredAll(token: String): Boolean = Newsletter.Service.entries.all { s ->
        s.dataId?.let { server.registrations[it]?.token } == token
    }

    /**
     * The push defaults to the Information service, so the tap test looks up the opened report
     * under Information's dataId.
     */
    private fun push(id: String, service: Newsletter.Service = Newsletter.Service.Information) = service().onMessageReceived(
        RemoteMessage.Builder("app").setData(mapOf("xAPL_msg_id" to id, "service_id" to service.id, "title" to "Title $id", "message" to "Body $id")).build()
    )

    /**
     * Observes until the first list arrives, then removes the observer so that repeated calls do
     * not leave observers behind.
     */
    private fun stored(): List<Newsletter> {
        val live = NewsletterRepository.database.newsletterDao().getNewsletters()
        var rows: List<Newsletter>? = null
        val observer = androidx.lifecycle.Observer<List<Newsletter>> { rows = it }
        live.observeForever(observer)
        await("stored rows") { rows != null }
        live.removeObserver(observer)
        return rows!!
    }

    @Test
    fun newTokenIsRegisteredThenMoved() {
        service().onNewToken("token-1")
        await("registration") { registeredAll("token-1") }
        // The ids are captured so the token move below can be checked against them.
        val dataIds = Newsletter.Service.entries.map { it.dataId }

        service().onNewToken("token-2")
        await("token move") { registeredAll("token-2") }
        // Moving the token must reuse every existing registration rather than create new dataIds.
        assertEquals(dataIds, Newsletter.Service.entries.map { it.dataId })
    }

    @Test
    fun pushedMessageIsStoredAndNotified() {
        push("m-push")
        await("stored message") { stored().any { it.messageId == "m-push" } }
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notifications.any { it.extras.getString("android.title") == "Title m-push" })
    }

    @Test
    fun tappedNotificationIsReportedOpened() {
        service().onNewToken("token-tap")
        await("registration") { registeredAll("token-tap") }
        push("m-tap")
        await("stored message") { stored().any { it.messageId == "m-tap" } }
        val row = stored().first { it.messageId == "m-tap" }

        context.sendBroadcast(
            Intent(NewsletterBroadcastManager.ACTION_SELECT_NOTIFICATION).setClass(context, NotificationReceiver::class.java).putExtra("notification_id", row.id.toInt())
        )
        await("opened report") { server.registrations[Newsletter.Service.Information.dataId]?.opened?.contains("m-tap") == true }
        // The local row must also turn Opened, not only the server record.
        await("opened state") { stored().first { it.messageId == "m-tap" }.state == Newsletter.State.Opened }
    }

    @Test
    fun consentIsTrueOnlyForFlagOneAndNoDataClearsTheRegistration() = runBlocking {
        val ad = Newsletter.Service.Advertisement
        // With no dataId there is no registration, so consent reads false.
        ad.dataId = null
        assertEquals(false, NewsletterRepository.fetchConsentStatus().getOrThrow())
        // Registering with the flag true makes consent read true, and
        // setAdvertisementConsent(false) turns it back to false.
        NewsletterRepository.registerToken(ad, "token-consent", true)
        assertEquals(true, NewsletterRepository.fetchConsentStatus().getOrThrow())
        assertTrue(NewsletterRepository.setAdvertisementConsent(false).isSuccess)
        assertEquals(false, NewsletterRepository.fetchConsentStatus().getOrThrow())

        // After the server drops the record, the fetch reads false and also clears the local
        // dataId.
        server.registrations.remove(ad.dataId)
        assertEquals(false, NewsletterRepository.fetchConsentStatus().getOrThrow())
        assertNull(ad.dataId)
    }

    @Test
    fun refusedOrUnregisteredRequestsFail() = runBlocking {
        val ad = Newsletter.Service.Advertisement
        ad.dataId = null
        // Without a registration, setting the flag fails.
        assertTrue(NewsletterRepository.setPermissionFlag(ad, true).isFailure)
        NewsletterRepository.registerToken(ad, "token-refused", true)
        // With the cookies removed, granting fails even though a registration exists.
        CookieManager.getInstance().removeAllCookies(null)
        assertTrue("granting needs the cookie", NewsletterRepository.setPermissionFlag(ad, true).isFailure)
        // Once the record is gone server-side, even revoking fails, and the dataId is cleared.
        server.registrations.remove(ad.dataId)
        assertTrue(NewsletterRepository.setPermissionFlag(ad, false).isFailure)
        assertNull(ad.dataId)
    }

    @Test
    fun expiredMessagesArePurgedAndOthersKept() = runBlocking(Dispatchers.IO) {
        val dao = NewsletterRepository.database.newsletterDao()
        fun message(id: String, expires: LocalDateTime?) = Newsletter(id, Newsletter.Service.Campaign, LocalDateTime.now(), expires,
            "t", "m", Newsletter.State.Unopened, null, null)
        dao.insert(message("expired", LocalDateTime.now().minusDays(1)))
        dao.insert(message("later", LocalDateTime.now().plusDays(1)))
        dao.insert(message("never", null))
        // An expiry of yesterday is purged, while tomorrow and null (no expiry) are kept.
        NewsletterRepository.deleteExpiredMessages()
        // A raw query reads the ids directly, and use closes the cursor. generateSequence stops at
        // the first null, that is after the last row.
        val ids = NewsletterRepository.database.query("SELECT message_id FROM newsletter", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
        assertFalse(ids.contains("expired"))
        assertTrue(ids.containsAll(listOf("later", "never")))
    }
}
