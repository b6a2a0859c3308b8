package com.ixvano.android.photocollection.ui.other

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.ixvano.android.photocollection.function.newsletter.db.entity.Newsletter
import com.ixvano.android.photocollection.function.newsletter.repository.NewsletterRepository
import com.ixvano.android.photocollection.ui.common.WebViewActivity
import com.ixvano.android.photocollection.ui.other.s01.NewsletterActivity
import com.ixvano.testing.await
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class NewsletterScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val dao get() = NewsletterRepository.database.newsletterDao()

    private fun state(id: String) = runBlocking(Dispatchers.IO) {
        NewsletterRepository.database.query("SELECT state FROM newsletter WHERE message_id = ?", arrayOf(id)).use { it.moveToFirst(); it.getInt(0) }
    }

    @Test
    fun listsMessagesAndOpensOne() {
        runBlocking(Dispatchers.IO) {
            NewsletterRepository.database.clearAllTables()
            dao.insert(Newsletter("old", Newsletter.Service.Information, LocalDateTime.now().minusDays(1), null, "Older news", "a", Newsletter.State.Unopened, null, null))
            dao.insert(Newsletter("new", Newsletter.Service.Information, LocalDateTime.now(), null, "Latest news", "b", Newsletter.State.Unopened, "https://photos.example/news", null))
        }
        val scenario = ActivityScenario.launch(NewsletterActivity::class.java)
        await("Latest news") { runCatching { compose.onNodeWithText("Latest news").assertExists() }.isSuccess }
        compose.onNodeWithText("Latest news").performClick()
        scenario.onActivity { activity ->
            val page = shadowOf(activity).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, page.component!!.className)
            assertEquals("https://photos.example/news", page.getStringExtra(WebViewActivity.EXTRA_URL))
        }
        await("opened state") { state("new") == Newsletter.State.Opened.ordinal }
        assertEquals(Newsletter.State.Unopened.ordinal, state("old"))
    }

    @Test
    fun showsTheEmptyState() {
        runBlocking(Dispatchers.IO) { NewsletterRepository.database.clearAllTables() }
        ActivityScenario.launch(NewsletterActivity::class.java)
        await("There are no messages.") { runCatching { compose.onNodeWithText("There are no messages.").assertExists() }.isSuccess }
    }
}
