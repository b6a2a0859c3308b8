package com.ixvano

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.ixvano.android.photocollection.R
import com.ixvano.android.photocollection.common.PhotoCloudApplication
import com.ixvano.android.photocollection.function.newsletter.db.entity.Newsletter
import com.ixvano.android.photocollection.function.newsletter.repository.NewsletterRepository
import com.ixvano.android.photocollection.function.notification.memory.MemoriesNotificationWorker

/** The Application's companion: its one accessor. */
class SharedCompanion(@JvmField val id: Int) {
    fun getInstance(): PhotoCloudApplication = PhotoCloudApplication.instance
}

/** The Application's lazily built parts: 0 its settings, 1 its component. */
class ApplicationLazyInitializer(private val app: PhotoCloudApplication, private val id: Int) : () -> Any {
    override fun invoke(): Any = when (id) {
        0 -> AppSettings(app)
        1 -> AppComponent(app)
        else -> throw IllegalArgumentException("Unknown part $id")
    }
}

/** 0 and 14 (the web page screen): the Application's view-model factory. */
class ViewModelFactory(private val id: Int) : () -> Any {
    override fun invoke(): Any = when (id) {
        0, 14 -> ViewModelProvider.AndroidViewModelFactory.getInstance(PhotoCloudApplication.instance)
        else -> throw IllegalArgumentException("Unknown factory $id")
    }
}

/** The app's singletons; initialize() builds them ahead of their first use. */
class AppComponent(private val app: PhotoCloudApplication) {
    fun initialize() {
        NewsletterRepository.database.openHelper.writableDatabase
    }
}

/** Whether optional start-up work runs: a boolean resource. */
object FeatureToggle {
    @JvmStatic
    fun isEnabled(): Boolean = PhotoCloudApplication.instance.resources.getBoolean(R.bool.feature_eager_components)
}

/**
 * Process start-up that the app does itself: WorkManager, which the library's start-up provider would do
 * otherwise, the next run of the user-appeal worker, the auto upload's schedule, and the memories worker of a
 * signed-in user.
 */
object AppInitializer {
    @JvmStatic
    fun init(app: PhotoCloudApplication) {
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(app, Configuration.Builder().build())
        }
        UserAppealTracker.schedule(app)
        UploadManager.schedule(app)
        if (app.isLoggedIn) MemoriesNotificationWorker.schedule(app)
    }
}

/** The app's process comes to the foreground: the user uses the app. */
class AppLifecycleObserver : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        UserAppealTracker.markUsed()
    }
}

/** Keeps [RequestCode.foregroundActivity] on the resumed activity. */
class AppActivityCallbacks(private val app: PhotoCloudApplication) : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        RequestCode.foregroundActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        if (RequestCode.foregroundActivity === activity) RequestCode.foregroundActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}

/** A LiveData observer that hands each value to a function. */
class CallbackObserver<T>(private val callback: (T) -> Unit, @JvmField val id: Int) : Observer<T> {
    override fun onChanged(value: T) = callback(value)
}

/** The Application's callbacks: 2 takes the stored newsletter messages and keeps the unopened count. */
class ApplicationCallback(private val app: PhotoCloudApplication, private val id: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (id) {
            2 -> app.stateHolder.postValue((value as List<*>).count { (it as Newsletter).state == Newsletter.State.Unopened }.toString())
            else -> throw IllegalArgumentException("Unknown callback $id")
        }
    }
}
