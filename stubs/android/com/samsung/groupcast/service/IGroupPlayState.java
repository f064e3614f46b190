package com.samsung.groupcast.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the Group Play host app's AIDL interface (the host app is not here): the one call
 * the SDK makes, with the Stub / Proxy pair that AIDL generates, so a test can bind a local Stub.
 */
public interface IGroupPlayState extends IInterface {

    boolean hasSession() throws RemoteException;

    abstract class Stub extends Binder implements IGroupPlayState {
        private static final String DESCRIPTOR = "com.samsung.groupcast.service.IGroupPlayState";

        static final int TRANSACTION_hasSession = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local Stub when the binder lives in this process, else a Proxy that transacts. */
        public static IGroupPlayState asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IGroupPlayState) {
                return (IGroupPlayState) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_hasSession) {
                data.enforceInterface(DESCRIPTOR);
                boolean result = hasSession();
                reply.writeNoException();
                reply.writeInt(result ? 1 : 0);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IGroupPlayState {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean hasSession() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_hasSession, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
