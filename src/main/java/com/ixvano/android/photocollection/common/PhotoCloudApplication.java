/*
 * Serves as the app's process-wide entry point. On start it publishes itself as a static instance
 * and records two device flags in Crashlytics. It then runs startup setup and data migration,
 * observes the newsletter list and starts network monitoring. The Application context backs its
 * runtime-permission checks for storage, media and notifications, the preference and repository
 * accessors, the lazily built settings and component, and the Coil image loader. Network
 * monitoring goes through static fields of NetworkMonitor: onCreate registers a callback and a
 * listener there, and onTerminate unregisters the same ones.
 */
package com.ixvano.android.photocollection.common;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.provider.Settings;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ProcessLifecycleOwner;

import coil.ComponentRegistry;
import coil.ImageLoader;
import coil.ImageLoaderFactory;
import coil.decode.BitmapFactoryDecoder;
import coil.request.CachePolicy;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixvano.AppActivityCallbacks;
import com.ixvano.AppComponent;
import com.ixvano.AppInitializer;
import com.ixvano.AppLifecycleObserver;
import com.ixvano.AppPreferences;
import com.ixvano.AppSettings;
import com.ixvano.ApplicationCallback;
import com.ixvano.ApplicationLazyInitializer;
import com.ixvano.CallbackObserver;
import com.ixvano.FeatureToggle;
import com.ixvano.ImageSource;
import com.ixvano.ImageSourceFactory;
import com.ixvano.LegacyNetworkStateListener;
import com.ixvano.LocalMediaRepository;
import com.ixvano.ModernNetworkStateListener;
import com.ixvano.NetworkMonitor;
import com.ixvano.NetworkStateListener;
import com.ixvano.RequestCode;
import com.ixvano.SharedCompanion;
import com.ixvano.UploadPreferences;
import com.ixvano.ViewModelFactory;
import com.ixvano.android.photocollection.function.migration.DataMigration;
import com.ixvano.android.photocollection.function.newsletter.repository.NewsletterRepository;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

@StabilityInferred(parameters = 0)
public class PhotoCloudApplication extends Application implements ImageLoaderFactory {

    public static final SharedCompanion Companion = new SharedCompanion(29);

    /**
     * Built on the first getSettings call, which onCreate makes when it reads the data version;
     * kotlin's default lazy is synchronized, so concurrent first reads share one value.
     */
    public final Lazy settingsLazy = LazyKt.lazy(new ApplicationLazyInitializer(this, 0));
    /**
     * Read through getAppComponent; onCreate calls initialize on it when FeatureToggle is enabled.
     */
    public final Lazy appComponentLazy = LazyKt.lazy(new ApplicationLazyInitializer(this, 1));
    public final MutableLiveData<String> stateHolder = new MutableLiveData<>("");
    public final AtomicInteger counter = new AtomicInteger(0);
    public boolean enabled = true;
    /**
     * Null until onCreate assigns it, so code that runs before Application.onCreate cannot rely on
     * it.
     */
    public static PhotoCloudApplication instance;
    public final Lazy lazyValue = LazyKt.lazy(new ViewModelFactory(0));

    public boolean initialized;
    public boolean migrated;
    public boolean networkCallbackRegistered;
    public int launchCount;
    public boolean debugMode;
    public final AppComponent getAppComponent() {
        return (AppComponent) this.appComponentLazy.getValue();
    }

    /**
     * Chooses the set of permissions by API level, and all of them must be granted. Below 30 it
     * checks WRITE_EXTERNAL_STORAGE, from 30 to 32 READ_EXTERNAL_STORAGE, and from 33 both
     * READ_MEDIA_IMAGES and READ_MEDIA_VIDEO. For example, on API 33 with images granted but video
     * denied the loop reaches the video entry and returns false.
     */
    public final boolean hasStoragePermission() {
        List permissions;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.R) {
            permissions = CollectionsKt.listOf("android.permission.WRITE_EXTERNAL_STORAGE");
        } else if (sdkVersion < Build.VERSION_CODES.TIRAMISU) {
            permissions = CollectionsKt.listOf("android.permission.READ_EXTERNAL_STORAGE");
        } else {
            permissions = ArraysKt.toList(new String[]{"android.permission.READ_MEDIA_IMAGES",
                    "android.permission.READ_MEDIA_VIDEO"});
        }

        if (!(permissions instanceof Collection) || !permissions.isEmpty()) {
            Iterator iterator = permissions.iterator();

            // Returns false at the first permission that is not granted. Returns true when all are
            // granted or the list is empty.
            while (true) {
                String permission;
                do {
                    if (!iterator.hasNext()) {
                        return true;
                    }

                    permission = (String) iterator.next();
                } while (this.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);

                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * On API 34 and above, this is true when the user has granted access to selected photos and
     * videos only. Below 34 that grant does not exist, so the result is false.
     */
    public final boolean hasVisualMediaPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return this.checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED;
        } else {
            return false;
        }
    }

    public final boolean hasNotificationPermission() {
        // Below API 33 posting notifications needs no runtime grant, so the check counts as
        // passed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED : true;
    }

    public final boolean hasMediaAccess() {
        // Full media access or selected-items access counts. On API 34, a user who picked only
        // some photos makes this true even though hasStoragePermission is false.
        return this.hasStoragePermission() || this.hasVisualMediaPermission();
    }
    /** The app's one login state, kept in AppPreferences; the login screen sets it and logout clears it. */
    public final boolean isLoggedIn() {
        // Builds a new AppPreferences on each call and reads the stored flag, so the value is not
        // cached in this object.
        return new AppPreferences(this).loggedIn().get();
    }

    public final void setLoggedIn(boolean loggedIn) {
        new AppPreferences(this).loggedIn().save(loggedIn);
    }

    /** The device's media, which the image picker shows. */
    public final LocalMediaRepository getRepository() {
        return new LocalMediaRepository(this);
    }

    public final UploadPreferences getUploadPreferences() {
        return new UploadPreferences(this);
    }

    public final AppSettings getSettings() {
        return (AppSettings) this.settingsLazy.getValue();
    }
    @Override
    public final ImageLoader newImageLoader() {
        ImageLoader.Builder builder = new ImageLoader.Builder(this);
        ComponentRegistry.Builder components = new ComponentRegistry.Builder();
        components.add(new ImageSourceFactory(), ImageSource.class);
        components.add(new BitmapFactoryDecoder.Factory());
        return builder.components(components.build()).memoryCachePolicy(CachePolicy.ENABLED).build();
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Assigned before any other startup step so that the code run below can reach the
        // application through the static field.
        instance = this;
        RequestCode.INSTANCE.getClass();

        // Records whether "Don't keep activities" is switched on in the developer options
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        ContentResolver resolver = getContentResolver();
        Intrinsics.checkNotNull(resolver);
        // The key is true only when developer options are enabled and the always-finish setting is
        // 1. A setting left at 1 after developer options were switched off reports false.
        crashlytics.setCustomKey("always_finish_activities",
                Settings.Secure.getInt(resolver, "development_settings_enabled", 0) == 1 &&
                             Settings.Global.getInt(resolver, "always_finish_activities", 0) == 1);
        FirebaseCrashlytics.getInstance().setCustomKey("device_build_number", Build.ID);

        AppInitializer.init(this);
        // Observes the lifecycle of the whole process rather than any one activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleObserver());
        this.registerActivityLifecycleCallbacks(new AppActivityCallbacks(this));

        // Migration receives the stored data version, and this first access also creates the
        // settings object.
        DataMigration.migrate(this.getSettings().dataVersion.getValue().get());
        NewsletterRepository.INSTANCE.getClass();
        // Bound to the process lifecycle, so the callback gets newsletter list changes while any
        // activity of the app is started.
        NewsletterRepository.INSTANCE.getDatabase().newsletterDao().getNewsletters()
                .observe(ProcessLifecycleOwner.get(), new CallbackObserver(new ApplicationCallback(this, 2), 2));

        if(FeatureToggle.isEnabled()){
            this.getAppComponent().initialize();
        }
        // The connection flag starts as disconnected before the callback is registered.
        NetworkMonitor.connected = false;
        // With more than one transport added, a network using either cellular or Wi-Fi matches the
        // request.
        NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
        ConnectivityManager manager = NetworkMonitor.getConnectivityManager();
        manager.registerNetworkCallback(request, NetworkMonitor.networkCallback);
        NetworkStateListener listener;
        // API 31 and above use the modern listener; older versions use the legacy one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listener = ModernNetworkStateListener.INSTANCE;
        } else {
            listener = LegacyNetworkStateListener.INSTANCE;
        }

        listener.register();
        // Stored so that onTerminate can unregister the same listener it registered here.
        NetworkMonitor.stateListener = listener;
    }

    @Override
    public final void onTerminate() {
        super.onTerminate();
        NetworkMonitor.getConnectivityManager().unregisterNetworkCallback(NetworkMonitor.networkCallback);

        NetworkStateListener listener = NetworkMonitor.stateListener;
        // When onCreate never stored a listener, this throws UninitializedPropertyAccessException
        // naming stateListener. By then the network callback has already been unregistered.
        if (listener == null) {
            Intrinsics.throwUninitializedPropertyAccessException("stateListener");
            throw null;
        }
        listener.unregister();
    }
}
