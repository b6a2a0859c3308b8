/*
 * Base class for Compose screens. Content ties the screen to its lifecycle, its view model and its
 * side effects, and the back-handler methods turn a back press into navigation. Content reads the
 * lifecycle from the composition and starts a one-time effect that attaches a
 * ScreenLifecycleObserver. It then obtains an ActionViewModel built from the two overridable empty
 * actions, runs SideEffects and registers itself for restart. Code must assign callback before
 * getCallback runs, including the default back action, because getCallback throws while it is
 * unset.
 */
package com.ixvano.android.photocollection.ui.base;

import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.EffectsKt;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.runtime.internal.StabilityInferred;
import androidx.compose.ui.platform.AndroidCompositionLocals_androidKt;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.ixvano.ActionViewModel;
import com.ixvano.BackPressCallback;
import com.ixvano.ComposeViewModels;
import com.ixvano.FunctionSupport;
import com.ixvano.LambdaBase;
import com.ixvano.LifecycleHost;
import com.ixvano.NoArgFunction;
import com.ixvano.NullChecks;
import com.ixvano.ScreenCallback;
import com.ixvano.SuspendContinuation;
import com.ixvano.TwoArgFunction;
import com.ixvano.UnitValue;
import com.ixvano.ViewModelExtras;
import com.ixvano.ViewModelOwner;
import com.ixvano.ViewModelOwnerLocal;

@StabilityInferred(parameters = 0)
public abstract class BaseScreen<TCallback extends ScreenCallback> {
    /**
     * Public and assigned from outside. It is read through getCallback, which fails while this is
     * still null.
     */
    public TCallback callback;

    @Composable
    public abstract void Screen(Composer composer, int i);

    @Composable
    public abstract void SideEffects(Composer composer, int i);

    @Composable
    public final void Content(Composer composer, int i) {
        Composer startRestartGroup = composer.startRestartGroup(431763933);
        // Taken from the composition's current lifecycle owner, so the observer added below
        // follows whatever owner hosts this composition.
        Lifecycle lifecycle = ((LifecycleHost) startRestartGroup.consume(AndroidCompositionLocals_androidKt.getLocalLifecycleOwner())).getLifecycle();
        NullChecks.requireExpressionNotNull(lifecycle, "LocalLifecycleOwner.current.lifecycle");
        // Keyed on the constant Unit, so the effect starts when Content enters the composition and
        // is not relaunched on recomposition. It adds a ScreenLifecycleObserver for this screen to
        // the lifecycle.
        EffectsKt.LaunchedEffect(UnitValue.INSTANCE, new BaseScreenLifecycleEffect(lifecycle, this, (SuspendContinuation) null), startRestartGroup, 64);
        // The factory is built from whatever emptyActionA and emptyActionB return, so a subclass
        // that overrides them changes what the view model receives.
        ActionViewModel.Factory factory = new ActionViewModel.Factory(emptyActionA(startRestartGroup, 8), emptyActionB(startRestartGroup, 8));
        startRestartGroup.startReplaceableGroup(1729797275);
        ViewModelOwner storeOwner = ViewModelOwnerLocal.INSTANCE.getCurrent(startRestartGroup);
        // With no owner provided, the method skips everything below and throws
        // IllegalStateException.
        if (storeOwner != null) {
            ViewModelExtras creationExtras;
            // Owners that supply default creation extras pass them on; any other owner gets the
            // empty extras instead.
            if (storeOwner instanceof HasDefaultViewModelProviderFactory) {
                creationExtras = ((HasDefaultViewModelProviderFactory) storeOwner).getDefaultViewModelCreationExtras();
                NullChecks.requireExpressionNotNull(creationExtras, "{\n        viewModelStore\u2026ModelCreationExtras\n    }");
            } else {
                creationExtras = ViewModelExtras.Empty.INSTANCE;
            }
            ViewModelOwner owner = storeOwner;
            // Gets or creates the ActionViewModel scoped to this owner; the returned instance is
            // not kept in a local.
            ComposeViewModels.viewModel(ActionViewModel.class, owner, (String) null, factory, creationExtras, startRestartGroup, 0);
            startRestartGroup.endReplaceableGroup();
            // SideEffects runs only after the view model has been obtained, inside the same
            // restart group.
            SideEffects(startRestartGroup, 8);
            ScopeUpdateScope endRestartGroup = startRestartGroup.endRestartGroup();
            if (endRestartGroup != null) {
                // Recomposes Content with the same arguments and the forced bit set.
                final class ContentRestart extends LambdaBase implements TwoArgFunction {
                    public ContentRestart() {
                        super(2);
                    }

                    @Override
                    public Object invoke(Object o1, Object o2) {
                        Composer restartComposer = (Composer) o1;
                        ((Number) o2).intValue();
                        BaseScreen.this.Content(restartComposer, i | 1);
                        return UnitValue.INSTANCE;
                    }
                }
                // Handing Compose this lambda lets it rerun Content for this scope alone, reusing
                // the original argument i.
                endRestartGroup.updateScope(new ContentRestart());
                return;
            }
            return;
        }
        throw new IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner".toString());
    }

    @Composable
    public BackPressCallback rememberBackHandler(LifecycleHost lifecycleOwner, Composer composer, int i) {
        NullChecks.requireParameterNotNull(lifecycleOwner, "lifecycleOwner");
        composer.startReplaceableGroup(-1950602187);
        final class BackAction extends LambdaBase implements NoArgFunction {
            public BackAction() {
                super(0);
            }

            @Override
            public Object invoke() {
                // Mask 3 marks both leading arguments as defaulted, so the null and false passed
                // here are replaced by navigateBack's own defaults.
                ScreenCallback.DefaultImpls.navigateBack(BaseScreen.this.getCallback(), (SuspendContinuation) null, false, 3, (Object) null);
                return UnitValue.INSTANCE;
            }
        }
        BackPressCallback addBackHandler = addBackHandler(lifecycleOwner, new BackAction(), composer);
        composer.endReplaceableGroup();
        return addBackHandler;
    }

    @Composable
    public final BackPressCallback addBackHandler(LifecycleHost lifecycleOwner, NoArgFunction action, Composer composer) {
        NullChecks.requireParameterNotNull(action, "action");
        composer.startReplaceableGroup(1786467106);
        // Remembered, so a recomposition reuses the callback and its observer instead of adding another.
        Object rememberedValue = composer.rememberedValue();
        if (rememberedValue == Composer.Companion.getEmpty()) {
            rememberedValue = new DisposableBackPressedCallback(action);
            lifecycleOwner.getLifecycle().addObserver((DisposableBackPressedCallback) rememberedValue);
            composer.updateRememberedValue(rememberedValue);
        }
        DisposableBackPressedCallback disposableBackPressedCallback = (DisposableBackPressedCallback) rememberedValue;
        composer.endReplaceableGroup();
        return disposableBackPressedCallback;
    }

    public final TCallback getCallback() {
        // Returns callback once it is set; while it is null, throwUninitializedProperty throws
        // instead.
        TCallback tcallback = this.callback;
        if (tcallback != null) {
            return tcallback;
        }
        NullChecks.throwUninitializedProperty("callback");
        throw null;
    }

    @Composable
    public NoArgFunction<UnitValue> emptyActionA(Composer composer, int i) {
        composer.startReplaceableGroup(-786429195);
        BaseScreenNoOpActionA noOpAction = BaseScreenNoOpActionA.INSTANCE;
        composer.endReplaceableGroup();
        return noOpAction;
    }

    @Composable
    public NoArgFunction<UnitValue> emptyActionB(Composer composer, int i) {
        composer.startReplaceableGroup(-432794716);
        BaseScreenNoOpActionB noOpAction = BaseScreenNoOpActionB.INSTANCE;
        composer.endReplaceableGroup();
        return noOpAction;
    }

    // Handles back presses only while the owner is resumed and detaches itself on destroy.
    public static final class DisposableBackPressedCallback extends BackPressCallback implements LifecycleEventObserver {
        public final NoArgFunction<UnitValue> action;
        /**
         * Starts false, so presses are ignored until the lifecycle reports ON_RESUME. The
         * superclass is constructed with true, separately from this flag.
         */
        public boolean enabled;

        public DisposableBackPressedCallback(NoArgFunction<UnitValue> action) {
            super(true);
            NullChecks.requireParameterNotNull(action, "action");
            this.action = action;
        }

        @Override
        public void handleBackPressed() {
            // A press while paused, or before the first resume, does nothing.
            if (this.enabled) {
                ((InvokableAction) FunctionSupport.asInvokable(this.action)).invoke();
            }
        }

        @Override
        public void onStateChanged(LifecycleHost source, Lifecycle.Event event) {
            NullChecks.requireParameterNotNull(source, "source");
            NullChecks.requireParameterNotNull(event, "event");
            // Events other than these three leave the flag and registration unchanged.
            if (event == Lifecycle.Event.ON_RESUME) {
                this.enabled = true;
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                this.enabled = false;
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                remove();
            }
        }
    }
}
