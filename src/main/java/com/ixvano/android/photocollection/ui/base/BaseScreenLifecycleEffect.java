/*
 * Suspend block that BaseScreen.Content launches to attach a ScreenLifecycleObserver for the
 * screen to the screen's lifecycle. It holds only the lifecycle and the screen. Both invoke and
 * create build a fresh copy bound to the given continuation. The body has no suspension point, so
 * it finishes in a single step.
 */
package com.ixvano.android.photocollection.ui.base;

import androidx.lifecycle.Lifecycle;

import com.ixvano.CoroutineDebugInfo;
import com.ixvano.ResultChecks;
import com.ixvano.ScreenLifecycleObserver;
import com.ixvano.SuspendBlock;
import com.ixvano.SuspendContinuation;
import com.ixvano.TwoArgFunction;
import com.ixvano.UnitValue;

import kotlin.coroutines.intrinsics.CoroutineSingletons;

import kotlinx.coroutines.CoroutineScope;

@CoroutineDebugInfo(c = "com.ixvano.android.photocollection.ui.base.BaseScreen$Content$1", f = "BaseScreen.kt", l = {}, m = "invokeSuspend")
public final class BaseScreenLifecycleEffect extends SuspendBlock implements TwoArgFunction {
    public final Lifecycle lifecycle;
    public final BaseScreen screen;

    @Override
    public Object invoke(Object o, Object o1) {
        CoroutineScope coroutineScope = (CoroutineScope) o;
        SuspendContinuation continuation = (SuspendContinuation) o1;
        // A new instance per call keeps this one free of any continuation's state; its body runs
        // directly, and Unit is returned.
        BaseScreenLifecycleEffect effect = new BaseScreenLifecycleEffect(this.lifecycle, this.screen, continuation);
        UnitValue unit = UnitValue.INSTANCE;
        effect.invokeSuspend(unit);
        return unit;
    }

    public BaseScreenLifecycleEffect(
            Lifecycle lifecycle,
            BaseScreen baseScreen,
            SuspendContinuation continuation) {
        super(2, continuation);
        this.lifecycle = lifecycle;
        this.screen = baseScreen;
    }

    @Override
    public final SuspendContinuation create(Object obj, SuspendContinuation continuation) {
        return new BaseScreenLifecycleEffect(this.lifecycle, this.screen, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the value resuming the block carries a failure, before any observer is
        // added.
        ResultChecks.throwOnFailure(obj);
        // Each run adds one more observer; nothing in this block removes it.
        this.lifecycle.addObserver(new ScreenLifecycleObserver(this.screen));
        return UnitValue.INSTANCE;
    }
}
