package com.ixvano.android.photocollection.base;

import android.content.Context;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.work.CoroutineWorker;
import androidx.work.WorkerParameters;

import com.ixvano.ArrayConversions;
import com.ixvano.HourMinute;
import com.ixvano.IterableOps;
import com.ixvano.SteppedIntIterator;
import com.ixvano.SteppedIntRange;
import com.ixvano.SteppedIntSequence;

import java.util.ArrayList;

/**
 * 周期的処理の基底クラス.
 */
@StabilityInferred(parameters = 1)
public abstract class PeriodicIntervalWorker extends CoroutineWorker {
    /* 10〜19時の各時について、10分と40分の時刻を並べたリスト. */
    public static final ArrayList intervals;
    static {
        // Two entries per hour in ascending order, for example hour 10 adds 10:10 then 10:40.
        SteppedIntSequence range = new SteppedIntRange(10, 19, 1);
        ArrayList list = new ArrayList();
        SteppedIntIterator iterator = range.iterator();
        while (iterator.hasNext) {
            final int hour = iterator.nextInt();
            HourMinute[] arr = {
                    new HourMinute(hour, 10),
                    new HourMinute(hour, 40),
            };
            IterableOps.addAllTo(ArrayConversions.toList(arr), list);
        }
        // Built once at class load. The list is public and mutable, and it is shared by every
        // subclass.
        intervals = list;
    }

    public PeriodicIntervalWorker(Context context, WorkerParameters params) {
        super(context, params);
    }
}
