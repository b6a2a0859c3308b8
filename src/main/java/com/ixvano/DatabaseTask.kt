/*
 * Runs one numbered database job: 15 sets the newsletter's state to Opened and writes it through
 * the repository's newsletter DAO, so the object and its row both hold the new state.
 */
package com.ixvano

import com.ixvano.android.photocollection.function.newsletter.db.entity.Newsletter
import com.ixvano.android.photocollection.function.newsletter.repository.NewsletterRepository

/** Database work run in a transaction: 15 marks a newsletter message opened. */
class DatabaseTask(private val newsletter: Newsletter, private val id: Int) : Runnable {
    override fun run() {
        when (id) {
            15 -> {
                newsletter.state = Newsletter.State.Opened
                NewsletterRepository.database.newsletterDao().update(newsletter)
            }
            else -> throw IllegalArgumentException("Unknown task $id")
        }
    }
}
