/*
 * Shows the stored newsletter messages and opens one on tap. NewsletterStore observes the DAO's
 * LiveData from Compose and lists the messages. A tap goes to NewsletterNavigator, which reports
 * the opening on the IO dispatcher and shows the message's page in WebViewActivity.
 */
package com.ixvano

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Observer
import com.ixvano.android.photocollection.R
import com.ixvano.android.photocollection.function.newsletter.db.entity.Newsletter
import com.ixvano.android.photocollection.function.newsletter.repository.NewsletterRepository
import com.ixvano.android.photocollection.ui.common.WebViewActivity
import com.ixvano.android.photocollection.ui.other.s01.NewsletterActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The newsletter screen: the stored messages, newest first; unopened ones in bold. */
class NewsletterStore : ScreenViewModel() {
    @Composable
    override fun Screen(navigator: ScreenNavigator?) {
        // remember keeps one LiveData across recompositions, so the query is not set up again each
        // time.
        val live = remember { NewsletterRepository.database.newsletterDao().getNewsletters() }
        val state = remember { mutableStateOf<List<Newsletter>?>(null) }
        // observeForever needs no lifecycle owner, so the observer has to be removed in onDispose
        // when the screen leaves composition.
        DisposableEffect(live) {
            val observer = Observer<List<Newsletter>> { state.value = it }
            live.observeForever(observer)
            onDispose { live.removeObserver(observer) }
        }
        val messages by state
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.NEWSLETTER_TITLE), style = MaterialTheme.typography.h5)
            // The state stays null until the first result arrives, so the empty text appears only
            // after a load that finds no rows.
            if (messages?.isEmpty() == true) Text(stringResource(R.string.NEWSLETTER_EMPTY), Modifier.padding(top = 16.dp))
            LazyColumn {
                // Row ids as keys keep each item tied to its message as the list changes. A tap
                // casts navigator to NewsletterNavigator, so a null or different navigator makes
                // the tap throw.
                items(messages.orEmpty(), key = { it.id }) { message ->
                    Column(Modifier.fillMaxWidth().clickable { (navigator as NewsletterNavigator).open(message) }.padding(vertical = 12.dp)) {
                        Text(message.title, fontWeight = if (message.state == Newsletter.State.Unopened) FontWeight.Bold else FontWeight.Normal)
                        Text(message.message, style = MaterialTheme.typography.body2)
                    }
                    Divider()
                }
            }
        }
    }
}

/** The newsletter screen's moves: opening a message marks it opened, reports it, and shows its page if it has one. */
class NewsletterNavigator(private val activity: NewsletterActivity, private val nav: NavigationController) : ScreenNavigator {
    fun open(message: Newsletter) {
        // Runs on the IO dispatcher, so the page below opens at once without waiting for the
        // report.
        AppCoroutineScope.launch(Dispatchers.IO) {
            // A failed report still leads to DatabaseTask running in a transaction, unless the
            // message is already Opened.
            if (NewsletterRepository.reportOpened(message, isAnalysisEnabled = false).isFailure && message.state != Newsletter.State.Opened) {
                NewsletterRepository.database.runInTransaction(DatabaseTask(message, 15))
            }
        }
        // A message without a url opens no page.
        message.url?.let { activity.startActivity(Intent(activity, WebViewActivity::class.java).putExtra(WebViewActivity.EXTRA_URL, it)) }
    }
}
