package com.ixvano.android.photocollection.function.backup;

import android.content.Context;

import androidx.compose.runtime.internal.StabilityInferred;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkRequest;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.AbstractFuture;

import com.ixvano.AsyncResult;
import com.ixvano.ConstructorMarker;
import com.ixvano.FutureAdapter;
import com.ixvano.RestoreWorkResolver;
import com.ixvano.UnitValue;
import com.ixvano.WorkScheduler;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

@StabilityInferred(parameters = 0)
public final class RestoreRequestWorker extends BulkRequestWorker {
    private static final String WORKER_NAME = "RestoreRequestWorker";
    public static final int $stable = 0;
    public static Companion Companion;

    private static final UnitValue startWork$lambda_0(RestoreRequestWorker restoreRequestWorker, long requestId, FutureAdapter.Completer completer) {
        CloudStorageBackUpManager.INSTANCE.requestRestore(true, new RestoreRequestWorker$startWork$1$1(restoreRequestWorker, requestId, completer));
        return UnitValue.INSTANCE;
    }

    // Entry point used by the resolver that startWork() hands to the future adapter
    public static UnitValue startRestore(RestoreRequestWorker restoreRequestWorker, long requestId, FutureAdapter.Completer completer) {
        return startWork$lambda_0(restoreRequestWorker, requestId, completer);
    }

    public RestoreRequestWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public AsyncResult<ListenableWorker.Result> startWork() {
        // Request id defaults to 0 when the input has no long under "id"
        Object value = getInputData().a.get("id");
        long requestId = value instanceof Long ? (Long) value : 0L;
        return FutureAdapter.getFuture(new RestoreWorkResolver(this, requestId));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(ConstructorMarker marker) {
            this();
        }

        public final void enqueueWorker(long requestId) throws InterruptedException, ExecutionException {
            WorkScheduler manager;
            boolean running = false;
            manager = BulkRequestWorker.Companion.getManager();
            Object workInfos = ((AbstractFuture) manager.getWorkInfosForUniqueWork(RestoreRequestWorker.WORKER_NAME)).get();
            Iterable iterable = (Iterable) workInfos;
            if (!(iterable instanceof Collection) || !((Collection) iterable).isEmpty()) {
                Iterator it = iterable.iterator();
                while (it.hasNext()) {
                    if (((WorkInfo) it.next()).b == WorkInfo.State.RUNNING) {
                        running = true;
                        break;
                    }
                }
            }
            if (running) {
                return;
            }
            Data.Builder builder = new Data.Builder();
            builder.a.put("id", requestId);
            Data inputData = builder.build();
            WorkScheduler manager2 = BulkRequestWorker.Companion.getManager();
            ExistingWorkPolicy existingWorkPolicy = ExistingWorkPolicy.KEEP;
            WorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(RestoreRequestWorker.class);
            requestBuilder.b.e = inputData;
            manager2.enqueueUniqueWork(RestoreRequestWorker.WORKER_NAME, existingWorkPolicy, (OneTimeWorkRequest) requestBuilder.build());
        }
    }

    static {
        try {
            Companion = new Companion(null);
        } catch (RestoreRequestWorker$Exception unused) {
        }
    }
}
