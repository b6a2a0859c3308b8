package com.ixvano;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The ID-manager app's replies to a request (AIDL-style, one-way). */
public interface AuthCallbackStub extends IInterface {
    String DESCRIPTOR = "com.ixvano.android.idmanager.AuthCallback";

    void onCode(int status, int code) throws RemoteException;

    void onStatus(int code, int flag, String result, String message1, String message2) throws RemoteException;

    void onEvent(int code, int flag, String result, boolean message1, boolean message2, boolean message3) throws RemoteException;

    void onResult(int status, int code, String result, String message) throws RemoteException;

    void onNotify(int code, int flag, String result, String message1, String message2) throws RemoteException;

    abstract class Stub extends AidlStub implements AuthCallbackStub {
        public Stub() {
            super(DESCRIPTOR);
        }

        public static AuthCallbackStub asInterface(IBinder binder) {
            if (binder == null) return null;
            AuthCallbackStub local = AidlStub.local(binder, DESCRIPTOR, AuthCallbackStub.class);
            return local != null ? local : new Proxy(binder);
        }

        @Override
        protected boolean dispatch(int code, Parcel data, Parcel reply) throws RemoteException {
            switch (code) {
                case 1: onCode(data.readInt(), data.readInt()); return true;
                case 2: onStatus(data.readInt(), data.readInt(), data.readString(), data.readString(), data.readString()); return true;
                case 3: onEvent(data.readInt(), data.readInt(), data.readString(), data.readInt() != 0, data.readInt() != 0, data.readInt() != 0); return true;
                case 4: onResult(data.readInt(), data.readInt(), data.readString(), data.readString()); return true;
                case 5: onNotify(data.readInt(), data.readInt(), data.readString(), data.readString(), data.readString()); return true;
                default: return false;
            }
        }

        private static final class Proxy extends AidlStub.Proxy implements AuthCallbackStub {
            Proxy(IBinder remote) {
                super(remote);
            }

            private void send(int code, Object... args) throws RemoteException {
                AidlParcels.send(remote, DESCRIPTOR, code, args);
            }

            @Override public void onCode(int status, int code) throws RemoteException { send(1, status, code); }
            @Override public void onStatus(int code, int flag, String result, String message1, String message2) throws RemoteException { send(2, code, flag, result, message1, message2); }
            @Override public void onEvent(int code, int flag, String result, boolean message1, boolean message2, boolean message3) throws RemoteException { send(3, code, flag, result, message1, message2, message3); }
            @Override public void onResult(int status, int code, String result, String message) throws RemoteException { send(4, status, code, result, message); }
            @Override public void onNotify(int code, int flag, String result, String message1, String message2) throws RemoteException { send(5, code, flag, result, message1, message2); }
        }
    }

    /** The same replies under the names that the OIDC token and check screens give them. */
    abstract class Callback extends Stub {
        public abstract void onCompleteRegistService(int service, int result);

        public abstract void onReceiveStatus(int service, int auth, String checkResult, String linkedData, String authInfo);

        public abstract void onReceiveEvent(int service, int event, String key, boolean auth, boolean impact, boolean isFeatureAllowed);

        public abstract void onCompleteCheckService(int service, int result, String checkResult, String errorMsg);

        public abstract void onReceiveResult(int service, int result, String key, String resCode, String resDesc);

        @Override public final void onCode(int status, int code) { onCompleteRegistService(status, code); }
        @Override public final void onStatus(int code, int flag, String result, String message1, String message2) { onReceiveStatus(code, flag, result, message1, message2); }
        @Override public final void onEvent(int code, int flag, String result, boolean message1, boolean message2, boolean message3) { onReceiveEvent(code, flag, result, message1, message2, message3); }
        @Override public final void onResult(int status, int code, String result, String message) { onCompleteCheckService(status, code, result, message); }
        @Override public final void onNotify(int code, int flag, String result, String message1, String message2) { onReceiveResult(code, flag, result, message1, message2); }
    }
}
