/*
 * Wraps content so that everything inside it sees a pinnable item tied to the given pinned-item
 * list. One LazyLayoutPinnableItem is remembered per key and list across recompositions. On every
 * pass its index and enclosing pinnable container are refreshed, a disposable effect keyed on the
 * item is registered with a result built from that item, and the item is provided as the local
 * pinnable container while content runs. The restart scope reruns the whole function with the same
 * arguments.
 */
package androidx.compose.foundation.lazy.layout;

import androidx.compose.foundation.ExperimentalFoundationApi;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.DisposableEffectResult;
import androidx.compose.runtime.DisposableEffectScope;
import androidx.compose.runtime.EffectsKt;
import androidx.compose.runtime.ProvidedValue;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.runtime.ScopeUpdateScope;
import androidx.compose.ui.layout.PinnableContainerKt;

import com.ixvano.Function1;
import com.ixvano.Function2;
import com.ixvano.Lambda;
import com.ixvano.Unit;

public final class LazyLayoutPinnableItemKt {
    /**
     * key and pinnedItemList decide whether a new item is created, while index and the surrounding
     * container are written onto the existing item on every run, so they can change without
     * replacing it; changed holds the caller's per-parameter change flags.
     */
    @ExperimentalFoundationApi
    @Composable
    public static final void LazyLayoutPinnableItem(final Object key, final int index, final LazyLayoutPinnedItemList pinnedItemList, final Function2 content, Composer composer, final int changed) {
        // Each start call here is paired with a matching end call later in the method; dropping
        // one unbalances the composer's group stack.
        Composer restartComposer = composer.startRestartGroup(-2079116560);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-2079116560, changed, -1, "androidx.compose.foundation.lazy.layout.LazyLayoutPinnableItem (LazyLayoutPinnableItem.kt:52)");
        }
        restartComposer.startReplaceableGroup(511388516);
        // The non-short-circuit | makes both changed calls run, so the composer records both key
        // and pinnedItemList every time; with || a true first result would skip recording the
        // second.
        boolean invalid = restartComposer.changed(key) | restartComposer.changed(pinnedItemList);
        Object remembered = restartComposer.rememberedValue();
        // A new item is built when either input changed, or on first composition when nothing is
        // stored yet; otherwise the same stored instance is reused.
        if (invalid || remembered == Composer.Companion.getEmpty()) {
            remembered = new LazyLayoutPinnableItem(key, pinnedItemList);
            restartComposer.updateRememberedValue(remembered);
        }
        restartComposer.endReplaceableGroup();
        LazyLayoutPinnableItem pinnableItem = (LazyLayoutPinnableItem) remembered;
        // Set on every pass rather than only on creation, so a reused item picks up a moved index
        // and a changed parent container.
        pinnableItem.setIndex(index);
        pinnableItem.setParentPinnableContainer(restartComposer.consume(PinnableContainerKt.getLocalPinnableContainer()));
        restartComposer.startReplaceableGroup(1161125085);
        // The effect lambda is cached per item instance, so a new item yields a new lambda
        // capturing it and the lambda never holds a stale item.
        boolean invalidEffect = restartComposer.changed(pinnableItem);
        Object rememberedEffect = restartComposer.rememberedValue();
        if (invalidEffect || rememberedEffect == Composer.Companion.getEmpty()) {
            // Effect whose dispose result releases the pinned item when it leaves the composition.
            final class DisposeEffectLambda extends Lambda implements Function1 {
                /**
                 * The item captured at creation; the dispose result is built from this instance.
                 */
                final LazyLayoutPinnableItem pinnableItem;

                DisposeEffectLambda(LazyLayoutPinnableItem pinnableItem) {
                    super(1);
                    this.pinnableItem = pinnableItem;
                }

                /**
                 * Ignores the scope and returns a result object holding the item, which the
                 * runtime calls when the effect leaves or its key changes.
                 */
                public final DisposableEffectResult invoke(DisposableEffectScope disposableEffectScope) {
                    LazyLayoutPinnableItem item = pinnableItem;
                    return new LazyLayoutPinnableItemKt$LazyLayoutPinnableItem$1$1$invoke$$inlined$onDispose$1(item);
                }

                @Override
                public Object invoke(Object scope) {
                    return invoke((DisposableEffectScope) scope);
                }
            }
            rememberedEffect = new DisposeEffectLambda(pinnableItem);
            restartComposer.updateRememberedValue(rememberedEffect);
        }
        Function1 effect = (Function1) rememberedEffect;
        restartComposer.endReplaceableGroup();
        // Keyed on pinnableItem, so replacing the item disposes the old effect before the new one
        // starts.
        EffectsKt.DisposableEffect(pinnableItem, effect, restartComposer, 0);
        // The mask keeps bits 10 to 12 of changed after shifting them down to bits 4 to 6; for
        // changed = 0x400 this gives 0x400 >> 6 = 0x10, and 0x10 & 0x70 = 0x10.
        CompositionLocalKt.CompositionLocalProvider(PinnableContainerKt.getLocalPinnableContainer().provides(pinnableItem), content, restartComposer, ProvidedValue.$stable | changed >> 6 & 0x70);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
        ScopeUpdateScope endRestartGroup = restartComposer.endRestartGroup();
        // A null result means there is no scope to update, so no restart lambda is installed.
        if (endRestartGroup != null) {
            // Re-invokes this composable on recomposition with the same arguments.
            final class RestartLambda extends Lambda implements Function2 {
                RestartLambda() {
                    super(2);
                }

                @Override
                public Object invoke(Object composerArg, Object changedArg) {
                    invoke((Composer) composerArg, ((Number) changedArg).intValue());
                    return Unit.INSTANCE;
                }

                public final void invoke(Composer restartedComposer, int restartedChanged) {
                    // Reruns with the captured original arguments; changed | 1 sets bit 0 before
                    // updateChangedFlags adjusts the flags for the new call.
                    LazyLayoutPinnableItemKt.LazyLayoutPinnableItem(key, index, pinnedItemList, content, restartedComposer, RecomposeScopeImplKt.updateChangedFlags(changed | 1));
                }
            }
            endRestartGroup.updateScope(new RestartLambda());
        }
    }
}
