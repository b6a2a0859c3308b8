/*
 * Defines the Binder interface of the ID-manager app's sign-in service and its two sides. Stub
 * receives calls and routes transaction codes 1 and 2 to startAuth and getIdStatus. Proxy sends
 * the same codes to a remote binder. asInterface gives a caller whichever side fits the binder it
 * holds.
 */
package com.ixvano;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The ID-manager app's sign-in service (AIDL-style), bound without an action. */
public interface OidcAuthService extends IInterface {
    /**
     * Both sides pass this string when they set up and make calls, so it must match the service's
     * own.
     */
    String DESCRIPTOR = "com.ixvano.android.idmanager.OidcAuthService";

    /** Starts signing in for [serviceKey]; the outcome comes to [callback]. 0 when the request is accepted. */
    int startAuth(int type, String serviceKey, AuthCallbackStub callback) throws RemoteException;

    /** Asks for the status of the ID [id] for [serviceKey]; it comes to [callback] (onEvent). 0 when accepted. */
    int getIdStatus(String serviceKey, String id, String tokenStatusCode, AuthCallbackStub callback) throws RemoteException;

    abstract class Stub extends AidlStub implements OidcAuthService {
        public Stub() {
            super(DESCRIPTOR);
        }

        public static OidcAuthService asInterface(IBinder binder) {
            if (binder == null) return null;
            OidcAuthService local = AidlStub.local(binder, DESCRIPTOR, OidcAuthService.class);
            // A binder in this process that carries this interface is used directly; any other
            // binder is wrapped in a Proxy.
            return local != null ? local : new Proxy(binder);
        }

        @Override
        protected boolean dispatch(int code, Parcel data, Parcel reply) throws RemoteException {
            if (code == 1) {
                // Arguments are read in the same order in which Proxy passes them to
                // AidlParcels.call, so changing only one side breaks the call.
                return AidlParcels.reply(reply, startAuth(data.readInt(), data.readString(), AuthCallbackStub.Stub.asInterface(data.readStrongBinder())));
            }
            if (code == 2) {
                return AidlParcels.reply(reply, getIdStatus(data.readString(), data.readString(), data.readString(), AuthCallbackStub.Stub.asInterface(data.readStrongBinder())));
            }
            // Any other code is left unhandled by returning false.
            return false;
        }

        private static final class Proxy extends AidlStub.Proxy implements OidcAuthService {
            Proxy(IBinder remote) {
                super(remote);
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
