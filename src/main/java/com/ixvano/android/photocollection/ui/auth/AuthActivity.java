/*
 * Hosts the Compose authentication screen on top of BaseActivity. The view model comes lazily from
 * viewModelDelegate, and createNavigator returns an AuthNavigator bound to the activity and its
 * navigation controller. onCreate registers loginLauncher, whose result goes to
 * AuthResultCallback. showLoginError shows a message dialog that routes both buttons to the
 * screen's onLoginError callback.
 */
package com.ixvano.android.photocollection.ui.auth;

import android.os.Bundle;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.internal.StabilityInferred;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.ixvano.AuthNavigator;
import com.ixvano.AuthResultCallback;
import com.ixvano.AuthViewModel;
import com.ixvano.BaseActivity;
import com.ixvano.ComposeBridge;
import com.ixvano.DialogContent;
import com.ixvano.LayoutNodeFactory;
import com.ixvano.LazyViewModelFactory;
import com.ixvano.LoginErrorAction;
import com.ixvano.MessageDialog;
import com.ixvano.NavigationController;
import com.ixvano.RestartGroupLambda;
import com.ixvano.ScreenNavigator;
import com.ixvano.ScreenView;
import com.ixvano.ScreenViewModel;
import com.ixvano.ScreensKt;
import com.ixvano.android.photocollection.R;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;

@StabilityInferred(parameters = 0)
public final class AuthActivity extends BaseActivity implements ScreenView {
    /**
     * Set in onCreate; it is null until then, so it must not be launched earlier.
     */
    public ActivityResultLauncher loginLauncher;

    public final Lazy viewModelDelegate = LazyKt.lazy(new LazyViewModelFactory(this, 7));

    @Override
    public final boolean shouldFinish() {
        return ScreensKt.shouldFinishActivity(this);
    }

    @Override
    public final void renderContent(Function2 content, Composer composer, int changed) {
        int dirty;
        Intrinsics.checkNotNullParameter(content, "content");
        // Compose restart group: the two bits of `changed` masked by 14 describe `content`. If the
        // caller left them unset, they are set to 4 when the instance changed and 2 when it did
        // not.
        Composer startRestartGroup = composer.startRestartGroup(347438612);
        if ((changed & 14) == 0) {
            dirty = (Integer.parseInt("0") != 0 ? 1 : startRestartGroup.changedInstance(content) ? 4 : 2) | changed;
        } else {
            dirty = changed;
        }
        // Rendering is skipped only when `content` is known unchanged (dirty & 11 == 2) and the
        // composer allows skipping; otherwise ComposeBridge renders it.
        if ((dirty & 11) != 2 || !startRestartGroup.getSkipping()) {
            ComposeBridge.render(content, startRestartGroup, dirty & 14);
        } else {
            startRestartGroup.skipToGroupEnd();
        }
        ScopeUpdateScope endRestartGroup = startRestartGroup.endRestartGroup();
        if (endRestartGroup != null) {
            // Registers a lambda so Compose can recompose this group later with the same content
            // and change flags.
            endRestartGroup.updateScope(new RestartGroupLambda(changed, this, 10, content));
        }
    }

    @Override
    public final ScreenNavigator createNavigator(NavigationController nav, CoroutineScope coroutine) {
        Intrinsics.checkNotNullParameter(nav, "nav");
        Intrinsics.checkNotNullParameter(coroutine, "coroutine");
        return new AuthNavigator(this, nav);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Registered during onCreate because the Activity Result API requires registration before
        // the activity reaches STARTED.
        this.loginLauncher = (Integer.parseInt("0") != 0 ? null : this).registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new AuthResultCallback(this, 0));
    }

    @Override
    public final ScreenViewModel getViewModel() {
        // The first call builds the view model through LazyViewModelFactory, and later calls
        // return the same instance.
        return (AuthViewModel) this.viewModelDelegate.getValue();
    }

    public final void showLoginError(int errorCode) {
        LayoutNodeFactory onLoginError = getScreenCallbacks().onLoginError;
        // The screen callback is a late-initialised property; reading it before it is set throws
        // instead of showing a dialog.
        if (onLoginError == null) {
            Intrinsics.throwUninitializedPropertyAccessException("onLoginError");
            throw null;
        }
        // The dialog shows the ED0029 message and button text for the given error code, and both
        // actions wrap the same onLoginError callback, told apart by their first argument.
        new MessageDialog(new DialogContent(R.string.ED0029_MESSAGE, errorCode, R.string.ED0029_BUTTON1, 17), new LoginErrorAction(0, onLoginError), new LoginErrorAction(1, onLoginError), 12).show();
    }
}
