package com.ixvano;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The ID-manager app's results of sign-in, ID induction and settings requests (AIDL-style, one-way). */
public interface AuthResultListener extends IInterface {
    String DESCRIPTOR = "com.ixvano.android.idmanager.AuthResultListener";

    void onAuthResult(int resultCode, String result, String sessionParam) throws RemoteException;

    void onIdInduction(int resultCode, int flag, String sessionParam) throws RemoteException;

    void onIdResult(int resultCode, int flag, String sessionParam) throws RemoteException;

    void onIdEvent(int resultCode, int flag, String sessionParam) throws RemoteException;

    void onAuthCallback(int resultCode, String sessionParam, String error) throws RemoteException;

    void onSettingsResult(int resultCode, String sessionParam) throws RemoteException;

    abstract class Stub extends AidlStub implements AuthResultListener {
        public Stub() {
            super(DESCRIPTOR);
        }

        public static AuthResultListener asInterface(IBinder binder) {
            if (binder == null) return null;
            AuthResultListener local = AidlStub.local(binder, DESCRIPTOR, AuthResultListener.class);
            return local != null ? local : new Proxy(binder);
        }

        @Override
        protected boolean dispatch(int code, Parcel data, Parcel reply) throws RemoteException {
            switch (code) {
                case 1: onAuthResult(data.readInt(), data.readString(), data.readString()); return true;
                case 2: onIdInduction(data.readInt(), data.readInt(), data.readString()); return true;
                case 3: onIdResult(data.readInt(), data.readInt(), data.readString()); return true;
                case 4: onIdEvent(data.readInt(), data.readInt(), data.readString()); return true;
                case 5: onAuthCallback(data.readInt(), data.readString(), data.readString()); return true;
                case 6: onSettingsResult(data.readInt(), data.readString()); return true;
                default: return false;
            }
        }

        private static final class Proxy extends AidlStub.Proxy implements AuthResultListener {
            Proxy(IBinder remote) {
                super(remote);
            }

            @Override public void onAuthResult(int r, String result, String s) throws RemoteException { AidlParcels.send(remote, DESCRIPTOR, 1, r, result, s); }
            @Override public void onIdInduction(int r, int flag, String s) throws RemoteException { AidlParcels.send(remote, DESCRIPTOR, 2, r, flag, s); }
            @Override public void onIdResult(int r, int flag, String s) throws RemoteException { AidlParcels.send(remote, DESCRIPTOR, 3, r, flag, s); }
            @Override public void onIdEvent(int r, int flag, String s) throws RemoteException { AidlParcels.send(remote, DESCRIPTOR, 4, r, flag, s); }
            @Override public void onAuthCallback(int r, String s, String error) throws RemoteException { AidlParcels.send(remote, DESCRIPTOR, 5, r, s, error); }
            @Override public void onSettingsResult(int r, String s) throws RemoteException { AidlParcels.send(remote, DESCRIPTOR, 6, r, s); }
        }
    }
}
