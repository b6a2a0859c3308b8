/*
 * Tests the newsletter list against the Room database behind NewsletterRepository. Each test
 * clears all tables on the IO dispatcher and inserts its rows through the DAO. It then launches
 * NewsletterActivity and waits for its text. state reads the raw state column with SQL and the
 * test compares it with enum ordinals, so the check depends on states being stored as ordinals.
 */
package com.ixvano.android.photocollection.ui.other

import com.ixvano.android.photocollection.function.newsletter.db.entity.Newsletter
import com.ixvano.android.photocollection.function.newsletter.repository.NewsletterRepository
import com.ixvano.android.photocollection.ui.common.WebViewActivity
import com.ixvano.android.photocollection.ui.other.s01.NewsletterActivity
import com.ixvano.testing.AndroidHost
import com.ixvano.testing.await
import com.ixvano.testing.clickText
import com.ixvano.testing.screenText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDateTime

@RunWith(AndroidHost::class)
class NewsletterScreenTest {
    private val dao get() = NewsletterRepository.database.newsletterDao()

    private fun state(id: String) = runBlocking(Dispatchers.IO) {
        // Reads the first matching row; message_id matches the id given as the first constructor
        // argument of each inserted Newsletter.
        NewsletterRepository.database.query("SELECT state FROM newsletter WHERE message_id = ?", arrayOf(id)).use { it.moveToFirst(); it.getInt(0) }
    }

    private fun launch() = Robolectric.buildActivity(NewsletterActivity::class.java).setup().get()

    @Test
    fun listsMessagesNewestFirstAndOpensOne() {
        runBlocking(Dispatchers.IO) {
            NewsletterRepository.database.clearAllTables()
            // The old row is dated one day earlier and has no link. The new one carries the link
            // that the click should pass to the web page screen.
            dao.insert(Newsletter("old", Newsletter.Service.Information, LocalDateTime.now().minusDays(1), null, "Older news", "a", Newsletter.State.Unopened, null, null))
            dao.insert(Newsletter("new", Newsletter.Service.Information, LocalDateTime.now(), null, "Latest news", "b", Newsletter.State.Unopened, "https://photos.example/news", null))
        }
        val activity = launch()
        await("the messages") { screenText(activity.window.decorView).containsAll(listOf("Latest news", "Older news")) }
        val text = screenText(activity.window.decorView)
        // Compares positions in the screen text: the newer message must come first.
        assertEquals("newest first", text.indexOf("Latest news") < text.indexOf("Older news"), true)

        clickText(activity.window.decorView, "Latest news")
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        assertEquals("https://photos.example/news", page.getStringExtra(WebViewActivity.EXTRA_URL))
        // Marking a message as opened does not finish within the click, so the test polls. The
        // message that was not clicked stays unopened.
        await("opened state") { state("new") == Newsletter.State.Opened.ordinal }
        assertEquals(Newsletter.State.Unopened.ordinal, state("old"))
    }

    @Test
    fun showsTheEmptyState() {
        runBlocking(Dispatchers.IO) { NewsletterRepository.database.clearAllTables() }
        val activity = launch()
        await("the empty state") { screenText(activity.window.decorView).contains("There are no messages.") }
    }
}
