/*
 * Declares a Binder interface to the ID-manager app's settings service, with both its calling and
 * its serving side. On the calling side, Stub.asInterface turns a binder into a local
 * implementation or a Proxy. Each Proxy method sends its arguments under a transaction code from 1
 * to 6 and returns the int reply. On the serving side, Stub.dispatch reads the same arguments back
 * for each code, calls the matching method and passes its int to AidlParcels.reply. Results come
 * back later through the AuthResultListener passed with each call.
 */
package com.ixvano;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The ID-manager app's settings service (AIDL-style, action "DimServiceAppOIDCService"). */
public interface SettingsService extends IInterface {
    /**
     * Stub and every Proxy call use this same descriptor, so callers and the service must agree on
     * it.
     */
    String DESCRIPTOR = "com.ixvano.android.idmanager.SettingsService";

    /** Sets the ID app up for [serviceKey]; the result comes to [listener] with [sessionParam]. 0 when accepted. */
    int startSettings(String serviceKey, String sessionParam, AuthResultListener listener) throws RemoteException;

    /** Asks for the settings of [serviceKey]; the result comes to [listener]. 0 when accepted. */
    int startSettingsRequest(String serviceKey, AuthResultListener listener) throws RemoteException;

    /** Asks for the auth token of [serviceKey]; it comes to [listener] (onAuthResult) with [sessionParam]. 0 when accepted. */
    int getAuthToken(String serviceKey, String sessionParam, AuthResultListener listener) throws RemoteException;

    /** Asks for a one-time token, as [getAuthToken] does. */
    int getOneTimeToken(String serviceKey, String sessionParam, AuthResultListener listener) throws RemoteException;

    /** Asks whether [accountId] is the signed-in d-account; the check result (-1, 0, 1) comes to [listener]. */
    int checkDAccountId(String serviceKey, String accountId, String sessionParam, AuthResultListener listener) throws RemoteException;

    /** Asks whether [openId] is the signed-in user's OpenID, as [checkDAccountId] does. */
    int checkOpenId(String serviceKey, String openId, String sessionParam, AuthResultListener listener) throws RemoteException;

    abstract class Stub extends AidlStub implements SettingsService {
        public Stub() {
            super(DESCRIPTOR);
        }

        public static SettingsService asInterface(IBinder binder) {
            // A null binder gives null, so callers must check before making calls.
            if (binder == null) return null;
            // A non-null local object is returned as it is; otherwise a new Proxy wraps the
            // binder.
            SettingsService local = AidlStub.local(binder, DESCRIPTOR, SettingsService.class);
            return local != null ? local : new Proxy(binder);
        }

        @Override
        protected boolean dispatch(int code, Parcel data, Parcel reply) throws RemoteException {
            // These codes must match the Proxy's. For each code, the arguments are read in the
            // order the Proxy passes them, with strings first and the listener binder last. Code
            // 5, for example, reads serviceKey, accountId and sessionParam, then the listener.
            switch (code) {
                case 1: return AidlParcels.reply(reply, startSettings(data.readString(), data.readString(), AuthResultListener.Stub.asInterface(data.readStrongBinder())));
                case 2: return AidlParcels.reply(reply, startSettingsRequest(data.readString(), AuthResultListener.Stub.asInterface(data.readStrongBinder())));
                case 3: return AidlParcels.reply(reply, getAuthToken(data.readString(), data.readString(), AuthResultListener.Stub.asInterface(data.readStrongBinder())));
                case 4: return AidlParcels.reply(reply, getOneTimeToken(data.readString(), data.readString(), AuthResultListener.Stub.asInterface(data.readStrongBinder())));
                case 5: return AidlParcels.reply(reply, checkDAccountId(data.readString(), data.readString(), data.readString(), AuthResultListener.Stub.asInterface(data.readStrongBinder())));
                case 6: return AidlParcels.reply(reply, checkOpenId(data.readString(), data.readString(), data.readString(), AuthResultListener.Stub.asInterface(data.readStrongBinder())));
                // An unknown code returns false, and no method is called.
                default: return false;
            }
        }

        /**
         * Sends each call to the remote binder held by AidlStub.Proxy.
         */
        private static final class Proxy extends AidlStub.Proxy implements SettingsService {
            Proxy(IBinder remote) {
                super(remote);
            }

            @Override
            public int startSettings(String serviceKey, String sessionParam, AuthResultListener listener) throws RemoteException {
                // Code 1 must stay paired with the startSettings case in dispatch. If one number
                // changes without the other, calls go to the wrong method.
                return AidlParcels.call(remote, DESCRIPTOR, 1, serviceKey, sessionParam, listener);
            }

            @Override
            public int startSettingsRequest(String serviceKey, AuthResultListener listener) throws RemoteException {
                return AidlParcels.call(remote, DESCRIPTOR, 2, serviceKey, listener);
            }

            @Override
            public int getAuthToken(String serviceKey, String sessionParam, AuthResultListener listener) throws RemoteException {
                return AidlParcels.call(remote, DESCRIPTOR, 3, serviceKey, sessionParam, listener);
            }

            @Override
            public int getOneTimeToken(String serviceKey, String sessionParam, AuthResultListener listener) throws RemoteException {
                return AidlParcels.call(remote, DESCRIPTOR, 4, serviceKey, sessionParam, listener);
            }

            @Override
            public int checkDAccountId(String serviceKey, String accountId, String sessionParam, AuthResultListener listener) throws RemoteException {
                // accountId sits between serviceKey and sessionParam, the order in which dispatch
                // reads code 5's three strings. All three are strings, so swapping them would mix
                // up the values with no error.
                return AidlParcels.call(remote, DESCRIPTOR, 5, serviceKey, accountId, sessionParam, listener);
            }

            @Override
            public int checkOpenId(String serviceKey, String openId, String sessionParam, AuthResultListener listener) throws RemoteException {
                return AidlParcels.call(remote, DESCRIPTOR, 6, serviceKey, openId, sessionParam, listener);
            }
        }
    }
}
