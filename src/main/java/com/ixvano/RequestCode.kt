package com.ixvano

import android.app.Activity
import com.ixvano.android.photocollection.function.newsletter.repository.NewsletterRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The app's notification and screen hub. An instance carries a component's request code. */
class RequestCode(@JvmField val code: Int) {

    /** A tapped newsletter notification: the message is marked opened and reported through the repository. */
    fun selectNotification(id: Int) {
        AppCoroutineScope.launch(Dispatchers.IO) {
            NewsletterRepository.loadAndTrackMessage(id.toLong())
        }
    }

    companion object {
        @JvmField
        val INSTANCE = RequestCode(0)

        /** The activity in the foreground, if any. */
        @JvmStatic
        var foregroundActivity: Activity? = null
    }
}
