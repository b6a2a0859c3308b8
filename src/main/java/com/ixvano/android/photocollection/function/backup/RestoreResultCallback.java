/*
 * Completes a restore worker's future from a Boolean result: it broadcasts the outcome with the
 * request id, then sets the completer to Success or Failure.
 */
package com.ixvano.android.photocollection.function.backup;

import androidx.work.ListenableWorker;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class RestoreResultCallback extends Lambda implements Function1 {
    public final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;
    public final long requestId;
    public final RestoreRequestWorker worker;

    /**
     * super(1) gives the function its arity of one argument.
     */
    public RestoreResultCallback(RestoreRequestWorker worker, long requestId, CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
        super(1);
        this.worker = worker;
        this.requestId = requestId;
        this.completer = completer;
    }

    /**
     * Generic entry point: unboxes the Boolean, runs the typed invoke and returns Unit.
     */
    @Override
    public Object invoke(Object value) {
        try {
            invoke(((Boolean) value).booleanValue());
            return Unit.INSTANCE;
        } catch (RestoreRequestWorker$startWork$1$1$IOException e) {
            return null;
        }
    }

    /**
     * Broadcasts first, then completes the future: true sets a Success result and false a Failure.
     */
    public final void invoke(boolean success) {
        this.worker.sendBroadCast(this.requestId, BulkRequestWorker.ProcessType.Restore, success);
        if (success) {
            this.completer.set(new ListenableWorker.Result.Success());
        } else {
            this.completer.set(new ListenableWorker.Result.Failure());
        }
    }
}
