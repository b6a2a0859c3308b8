package com.ixvano;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The local side of an AIDL-style interface: it answers the interface token and hands each call to dispatch. */
public abstract class AidlStub extends Binder implements IInterface {
    private final String descriptor;

    protected AidlStub(String descriptor) {
        this.descriptor = descriptor;
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(descriptor);
            return true;
        }
        data.enforceInterface(descriptor);
        return dispatch(code, data, reply) || super.onTransact(code, data, reply, flags);
    }

    /** Runs call [code] with the arguments in [data]; false for a code the interface does not have. */
    protected abstract boolean dispatch(int code, Parcel data, Parcel reply) throws RemoteException;

    /** The interface behind [binder] when it lives in this process, else null. */
    static <T> T local(IBinder binder, String descriptor, Class<T> type) {
        IInterface local = binder.queryLocalInterface(descriptor);
        return type.isInstance(local) ? type.cast(local) : null;
    }

    /** The remote side: calls go through the binder. */
    abstract static class Proxy implements IInterface {
        protected final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }
    }
}
