package com.ixvano;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The ID-manager app's settings service (AIDL-style, action "DimServiceAppOIDCService"). */
public interface SettingsService extends IInterface {
    String DESCRIPTOR = "com.ixvano.android.idmanager.SettingsService";

    /** Sets the ID app up for [serviceKey]; the result comes to [listener] with [sessionParam]. 0 when accepted. */
    int startSettings(String serviceKey, String sessionParam, AuthResultListener listener) throws RemoteException;

    /** Asks for the settings of [serviceKey]; the result comes to [listener]. 0 when accepted. */
    int startSettingsRequest(String serviceKey, AuthResultListener listener) throws RemoteException;

    abstract class Stub extends AidlStub implements SettingsService {
        public Stub() {
            super(DESCRIPTOR);
        }

        public static SettingsService asInterface(IBinder binder) {
            if (binder == null) return null;
            SettingsService local = AidlStub.local(binder, DESCRIPTOR, SettingsService.class);
            return local != null ? local : new Proxy(binder);
        }

        @Override
        protected boolean dispatch(int code, Parcel data, Parcel reply) throws RemoteException {
            switch (code) {
                case 1: return AidlParcels.reply(reply, startSettings(data.readString(), data.readString(), AuthResultListener.Stub.asInterface(data.readStrongBinder())));
                case 2: return AidlParcels.reply(reply, startSettingsRequest(data.readString(), AuthResultListener.Stub.asInterface(data.readStrongBinder())));
                default: return false;
            }
        }

        private static final class Proxy extends AidlStub.Proxy implements SettingsService {
            Proxy(IBinder remote) {
                super(remote);
            }

            @Override
            public int startSettings(String serviceKey, String sessionParam, AuthResultListener listener) throws RemoteException {
                return AidlParcels.call(remote, DESCRIPTOR, 1, serviceKey, sessionParam, listener);
            }

            @Override
            public int startSettingsRequest(String serviceKey, AuthResultListener listener) throws RemoteException {
                return AidlParcels.call(remote, DESCRIPTOR, 2, serviceKey, listener);
            }
        }
    }
}
