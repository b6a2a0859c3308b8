package com.ixvano;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The ID-manager app's sign-in service (AIDL-style), bound without an action. */
public interface OidcAuthService extends IInterface {
    String DESCRIPTOR = "com.ixvano.android.idmanager.OidcAuthService";

    /** Starts signing in for [serviceKey]; the outcome comes to [callback]. 0 when the request is accepted. */
    int startAuth(int type, String serviceKey, AuthCallbackStub callback) throws RemoteException;

    /** Asks for the status of the ID [id] for [serviceKey]; it comes to [callback] (onEvent). 0 when accepted. */
    int getIdStatus(String serviceKey, String id, String tokenStatusCode, AuthCallbackStub callback) throws RemoteException;

    abstract class Stub extends Binder implements OidcAuthService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static OidcAuthService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof OidcAuthService ? (OidcAuthService) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            if (code == 1) {
                return AidlParcels.reply(reply, startAuth(data.readInt(), data.readString(), AuthCallbackStub.Stub.asInterface(data.readStrongBinder())));
            }
            if (code == 2) {
                return AidlParcels.reply(reply, getIdStatus(data.readString(), data.readString(), data.readString(), AuthCallbackStub.Stub.asInterface(data.readStrongBinder())));
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements OidcAuthService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int startAuth(int type, String serviceKey, AuthCallbackStub callback) throws RemoteException {
                return AidlParcels.call(remote, DESCRIPTOR, 1, type, serviceKey, callback);
            }

            @Override
            public int getIdStatus(String serviceKey, String id, String tokenStatusCode, AuthCallbackStub callback) throws RemoteException {
                return AidlParcels.call(remote, DESCRIPTOR, 2, serviceKey, id, tokenStatusCode, callback);
            }
        }
    }
}
