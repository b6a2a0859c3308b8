package com.ixvano;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The ID-manager app's custom service (AIDL-style, action "DimServiceAppServiceCustom"). */
public interface IdManagerService extends IInterface {
    String DESCRIPTOR = "com.ixvano.android.idmanager.IdManagerService";

    /**
     * Asks the ID app to lead the user to it for [serviceKey]; its account events go to the four receiver
     * classes named. The outcome comes to [callback]. 0 when the request is accepted.
     */
    int startIdInduction(int type, String serviceKey, String authenticatedReceiver, String removedReceiver,
                         String invalidateReceiver, String setDefaultReceiver, AuthCallbackStub callback) throws RemoteException;

    abstract class Stub extends AidlStub implements IdManagerService {
        public Stub() {
            super(DESCRIPTOR);
        }

        public static IdManagerService asInterface(IBinder binder) {
            if (binder == null) return null;
            IdManagerService local = AidlStub.local(binder, DESCRIPTOR, IdManagerService.class);
            return local != null ? local : new Proxy(binder);
        }

        @Override
        protected boolean dispatch(int code, Parcel data, Parcel reply) throws RemoteException {
            if (code == 1) {
                return AidlParcels.reply(reply, startIdInduction(data.readInt(), data.readString(), data.readString(), data.readString(),
                        data.readString(), data.readString(), AuthCallbackStub.Stub.asInterface(data.readStrongBinder())));
            }
            return false;
        }

        private static final class Proxy extends AidlStub.Proxy implements IdManagerService {
            Proxy(IBinder remote) {
                super(remote);
            }

            @Override
            public int startIdInduction(int type, String serviceKey, String a, String r, String i, String d, AuthCallbackStub callback) throws RemoteException {
                return AidlParcels.call(remote, DESCRIPTOR, 1, type, serviceKey, a, r, i, d, callback);
            }
        }
    }
}
