package com.ixvano

import com.google.firebase.messaging.RemoteMessage
import com.ixvano.android.photocollection.function.newsletter.db.entity.Newsletter
import com.ixvano.android.photocollection.function.newsletter.repository.NewsletterRepository
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter

private val PUSH_DATE = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

/**
 * A pushed newsletter message: its data ("xAPL_msg_id", "service_id", "title", "message", optional "url",
 * "expiration_date" as yyyyMMddHHmmss and "app_control") is stored as a [Newsletter] and notified.
 * A message without an id or of an unknown service is dropped.
 */
fun PushMessageHandler(message: RemoteMessage) {
    val data = message.data
    val messageId = data["xAPL_msg_id"] ?: return
    val service = Newsletter.Service.entries.find { it.id == data["service_id"] } ?: return
    val newsletter = Newsletter(
        messageId,
        service,
        LocalDateTime.now(),
        data["expiration_date"]?.let { LocalDateTime.parse(it, PUSH_DATE) },
        data["title"].orEmpty(),
        data["message"].orEmpty(),
        Newsletter.State.Unopened,
        data["url"],
        data["app_control"]?.toIntOrNull(),
    )
    NewsletterRepository.database.newsletterDao().insert(newsletter)
    NewsletterBroadcastManager.notify(newsletter)
}

/** A new push token: every service's registration moves to it, and services without one register. */
suspend fun TokenRefreshHandler(token: String) {
    NewsletterRepository.syncDataIds(token)
}

/** The push service's companion value. */
class RefreshAccess(@JvmField val id: Int)
