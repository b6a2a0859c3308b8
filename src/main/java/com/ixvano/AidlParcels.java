package com.ixvano;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Writes the arguments of an AIDL-style call and sends it: ints, booleans, strings and callback binders. */
final class AidlParcels {
    private AidlParcels() {
    }

    /** A two-way call; returns the int that the service answers. */
    static int call(IBinder remote, String descriptor, int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            write(data, descriptor, args);
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** A one-way call. */
    static void send(IBinder remote, String descriptor, int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            write(data, descriptor, args);
            remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    private static void write(Parcel data, String descriptor, Object[] args) {
        data.writeInterfaceToken(descriptor);
        for (Object arg : args) {
            if (arg instanceof Integer) data.writeInt((Integer) arg);
            else if (arg instanceof Boolean) data.writeInt((Boolean) arg ? 1 : 0);
            else if (arg instanceof IInterface) data.writeStrongBinder(((IInterface) arg).asBinder());
            else data.writeString((String) arg);
        }
    }

    /** Answers a two-way call with [result]. */
    static boolean reply(Parcel reply, int result) {
        reply.writeNoException();
        reply.writeInt(result);
        return true;
    }
}
