/*
 * Hosts the settings screen under the shared screen contract. Its view model comes from a lazily
 * built store, and navigation goes through a settings navigator bound to this activity and the
 * supplied controller. Content is drawn in a Compose restart group that skips unchanged content.
 * On API 33 and later, onCreate also registers an activity-result launcher whose results go to a
 * callback bound to this activity.
 */
package com.ixvano.android.photocollection.ui.setting;

import android.os.Build;
import android.os.Bundle;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.internal.StabilityInferred;

import com.ixvano.BaseActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.ixvano.CallbackLambda;
import com.ixvano.ComposeBridge;
import com.ixvano.LazyViewModelFactory;
import com.ixvano.NavigationController;
import com.ixvano.RestartGroupLambda;
import com.ixvano.ScreenNavigator;
import com.ixvano.ScreenView;
import com.ixvano.ScreenViewModel;
import com.ixvano.ScreensKt;
import com.ixvano.SettingNavigator;
import com.ixvano.SettingStore;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;

@StabilityInferred(parameters = 0)
public final class SettingActivity extends BaseActivity implements ScreenView {
    public static final int $stable = 0;
    /**
     * The store is created on the first getValue call rather than at construction, and the same
     * one is reused afterwards.
     */
    public final Lazy lazyScreen = LazyKt.lazy(new LazyViewModelFactory(this, 29));
    /**
     * Stays null below API 33, since onCreate assigns it only there, so callers must check it
     * before launching.
     */
    public ActivityResultLauncher permissionLauncher;

    @Override
    public final boolean shouldFinish() {
        return ScreensKt.shouldFinishActivity(this);
    }

    @Override
    public final void renderContent(Function2 composableLambda, Composer composer, int i) {
        int i2;
        Composer composer2;
        Composer startRestartGroup;
        Intrinsics.checkNotNullParameter(composableLambda, "content");
        if (Integer.parseInt("0") != 0) {
            i2 = i;
            composer2 = null;
        } else {
            startRestartGroup = composer.startRestartGroup(1577156644);
            composer2 = startRestartGroup;
            i2 = i;
        }
        // Fills unset change bits for the content: 4 if the lambda instance changed, 2 if not.
        if ((i & 14) == 0) {
            i2 |= composer2.changedInstance(composableLambda) ? 4 : 2;
        }
        if ((i2 & 11) != 2 || !composer2.getSkipping()) {
            ComposeBridge.render(composableLambda, composer2, i2 & 14);
        } else {
            composer2.skipToGroupEnd();
        }
        ScopeUpdateScope endRestartGroup = composer2.endRestartGroup();
        if (endRestartGroup != null) {
            endRestartGroup.updateScope(new RestartGroupLambda(i, this, 5, composableLambda));
        }
    }

    @Override
    public final ScreenViewModel getViewModel() {
        // The cast throws if the lazy value is not a SettingStore.
        return (SettingStore) this.lazyScreen.getValue();
    }

    @Override
    public final ScreenNavigator createNavigator(NavigationController cp, CoroutineScope coroutineScope) {
        Intrinsics.checkNotNullParameter(cp, "nav");
        if (Integer.parseInt("0") == 0) {
            // The coroutine scope is only checked for null; the navigator receives just the
            // activity and the controller.
            Intrinsics.checkNotNullParameter(coroutineScope, "coroutine");
        }
        return new SettingNavigator(this, cp);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // API 33 (Android 13) and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered in onCreate because AndroidX requires result launchers to be registered
            // before the activity reaches STARTED.
            this.permissionLauncher = registerForActivityResult(Integer.parseInt("0") != 0 ? null : new ActivityResultContracts.StartActivityForResult(), new CallbackLambda(this, 4));
        }
    }
}
