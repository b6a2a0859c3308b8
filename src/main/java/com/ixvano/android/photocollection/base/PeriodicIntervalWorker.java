/*
 * Base for periodic coroutine workers. Subclasses supply the work, and all of them share a fixed,
 * public list of daily time slots built once when the class loads.
 */
package com.ixvano.android.photocollection.base;

import android.content.Context;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.work.CoroutineWorker;
import androidx.work.WorkerParameters;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntProgression;

import java.util.ArrayList;

/**
 * 周期的処理の基底クラス.
 */
@StabilityInferred(parameters = 1)
public abstract class PeriodicIntervalWorker extends CoroutineWorker {
    /* 10〜19時の各時について、10分と40分の時刻を並べたリスト. */
    public static final ArrayList intervals;
    static {
        // The closed range includes 19, so ten hours with two minute marks each give 20 pairs.
        // They are ordered by hour and then by minute, from (10, 10) to (19, 40).
        IntProgression range = IntProgression.Companion.fromClosedRange(10, 19, 1);
        ArrayList list = new ArrayList();
        IntIterator iterator = range.iterator();
        while (iterator.hasNext()) {
            final int hour = iterator.nextInt();
            Pair[] arr = {
                    new Pair(hour, 10),
                    new Pair(hour, 40),
            };
            CollectionsKt.toCollection(ArraysKt.toList(arr), list);
        }
        intervals = list;
    }

    public PeriodicIntervalWorker(Context context, WorkerParameters params) {
        super(context, params);
    }
}
