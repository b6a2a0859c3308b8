package com.ixvano.android.photocollection.function.backup;

import androidx.work.ListenableWorker;

import com.ixvano.FutureAdapter;
import com.ixvano.LambdaBase;
import com.ixvano.OneArgFunction;
import com.ixvano.UnitValue;

final class RestoreRequestWorker$startWork$1$1 extends LambdaBase implements OneArgFunction {
    public final FutureAdapter.Completer<ListenableWorker.Result> $completer;
    public final long $requestId;
    public final RestoreRequestWorker this$0;

    public RestoreRequestWorker$startWork$1$1(RestoreRequestWorker restoreRequestWorker, long requestId, FutureAdapter.Completer<ListenableWorker.Result> completer) {
        super(1);
        this.this$0 = restoreRequestWorker;
        this.$requestId = requestId;
        this.$completer = completer;
    }

    @Override
    public Object invoke(Object value) {
        try {
            invoke(((Boolean) value).booleanValue());
            return UnitValue.INSTANCE;
        } catch (RestoreRequestWorker$startWork$1$1$IOException e) {
            return null;
        }
    }

    public final void invoke(boolean success) {
        this.this$0.sendBroadCast(this.$requestId, BulkRequestWorker.ProcessType.Restore, success);
        if (success) {
            this.$completer.set(new ListenableWorker.Result.Success());
        } else {
            this.$completer.set(new ListenableWorker.Result.Failure());
        }
    }
}
