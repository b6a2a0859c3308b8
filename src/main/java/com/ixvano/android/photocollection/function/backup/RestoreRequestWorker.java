/*
 * Runs a cloud restore as a WorkManager job that carries a request id. Companion.enqueueWorker
 * schedules one unique job under WORKER_NAME with the id in its input data, and skips this when a
 * job with that name is already running. startWork reads the id back and builds a ListenableFuture
 * through CallbackToFutureAdapter, giving the worker and the id to a RestoreWorkResolver.
 * requestRestore starts the restore on CloudStorageBackUpManager with a RestoreResultCallback that
 * holds the worker, the id and the completer, so the job's result depends on that callback.
 */
package com.ixvano.android.photocollection.function.backup;

import android.content.Context;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.ixvano.RestoreWorkResolver;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

@StabilityInferred(parameters = 0)
public final class RestoreRequestWorker extends BulkRequestWorker {
    private static final String WORKER_NAME = "RestoreRequestWorker";
    public static final int $stable = 0;
    /**
     * Not final. The static initializer assigns it once when the class loads.
     */
    public static Companion Companion;

    /**
     * Returns right after starting the restore. The completer is stored in the callback rather
     * than used here, so the future stays pending until the callback settles it.
     */
    private static final Unit requestRestore(RestoreRequestWorker restoreRequestWorker, long requestId, CallbackToFutureAdapter.Completer completer) {
        CloudStorageBackUpManager.INSTANCE.requestRestore(true, new RestoreResultCallback(restoreRequestWorker, requestId, completer));
        return Unit.INSTANCE;
    }

    // Entry point used by the resolver that startWork() hands to the future adapter
    public static Unit startRestore(RestoreRequestWorker restoreRequestWorker, long requestId, CallbackToFutureAdapter.Completer completer) {
        return requestRestore(restoreRequestWorker, requestId, completer);
    }

    public RestoreRequestWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        // Request id defaults to 0 when the input has no long under "id"
        Object value = getInputData().getKeyValueMap().get("id");
        // enqueueWorker writes the id with putLong, so it comes back as a Long. For example,
        // putLong("id", 42) yields 42L here.
        long requestId = value instanceof Long ? (Long) value : 0L;
        return CallbackToFutureAdapter.getFuture(new RestoreWorkResolver(this, requestId));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Blocks the calling thread on the work-info future, and throws if that wait is
         * interrupted or the query fails.
         */
        public final void enqueueWorker(long requestId) throws InterruptedException, ExecutionException {
            boolean running = false;
            WorkManager manager = BulkRequestWorker.Companion.getManager();
            List<WorkInfo> workInfos = manager.getWorkInfosForUniqueWork(RestoreRequestWorker.WORKER_NAME).get();
            if (!workInfos.isEmpty()) {
                Iterator<WorkInfo> it = workInfos.iterator();
                while (it.hasNext()) {
                    if (it.next().getState() == WorkInfo.State.RUNNING) {
                        running = true;
                        break;
                    }
                }
            }
            // A running restore makes this call a no-op, so its requestId is dropped. Because of
            // KEEP, a job that is enqueued but not yet running also wins, and the new id is
            // discarded.
            if (running) {
                return;
            }
            Data.Builder builder = new Data.Builder();
            builder.putLong("id", requestId);
            Data inputData = builder.build();
            OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(RestoreRequestWorker.class);
            requestBuilder.setInputData(inputData);
            manager.enqueueUniqueWork(RestoreRequestWorker.WORKER_NAME, ExistingWorkPolicy.KEEP, requestBuilder.build());
        }
    }

    static {
        // Creates the single Companion instance; a RestoreRequestWorker$Exception thrown here is
        // swallowed, leaving Companion null.
        try {
            Companion = new Companion(null);
        } catch (RestoreRequestWorker$Exception unused) {
        }
    }
}
