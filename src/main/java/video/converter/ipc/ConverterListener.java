/*
 * Defines the callbacks through which the conversion service reports a result path, progress
 * values and error codes back to a client, possibly across processes. ConverterListenerStub is the
 * receiving side: a client subclasses it, and onTransact sends codes 1, 2 and 3 to onFinished,
 * onProgress and onError. Proxy is the sending side for a listener binder in another process. It
 * packs each call into a Parcel with the same codes and interface token. Both sides must agree on
 * DESCRIPTOR, the codes and the order of the Parcel fields.
 */
package video.converter.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ConverterListener extends IInterface {
    void onError(int errorCode) throws RemoteException;

    void onFinished(String path) throws RemoteException;

    void onProgress(int progress) throws RemoteException;

    public static abstract class ConverterListenerStub extends Binder implements ConverterListener {
        /**
         * Interface token that proxies write first and onTransact checks; a mismatch on either end
         * rejects the call.
         */
        private static final String DESCRIPTOR = "com.torletro.service.IVideoConverterListener";

        public ConverterListenerStub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface finds it and callers
            // in the same process skip Parcel marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        public static ConverterListener getDefaultImpl() {
            // Fallback that Proxy uses only when transact returns false; it stays null unless
            // Proxy.defaultImpl is assigned.
            return Proxy.defaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        public static ConverterListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A local object is returned only if it really implements ConverterListener; any other
            // binder is wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ConverterListener)) {
                return new Proxy(obj);
            }
            return (ConverterListener) iin;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the framework's request for the interface name, answered
            // with DESCRIPTOR.
            if (code != INTERFACE_TRANSACTION) {
                if (code == 1) {
                    // enforceInterface rejects a parcel whose leading token is not DESCRIPTOR
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    onFinished(data.readString());
                    // Writing "no exception" lets the caller's readException return normally.
                    reply.writeNoException();
                    return true;
                } else if (code == 2) {
                    data.enforceInterface(DESCRIPTOR);
                    onProgress(data.readInt());
                    reply.writeNoException();
                    return true;
                } else if (code != 3) {
                    // Codes other than 1, 2 and 3 go to Binder.onTransact, which returns false for
                    // codes it does not handle.
                    return super.onTransact(code, data, reply, flags);
                } else {
                    data.enforceInterface(DESCRIPTOR);
                    onError(data.readInt());
                    reply.writeNoException();
                    return true;
                }
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        /**
         * Client-side handle to a listener living in another process; each method sends one
         * synchronous transaction and waits for the reply.
         */
        public static class Proxy implements ConverterListener {
            public static ConverterListener defaultImpl;
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // video.converter.ipc.ConverterListener
            public void onFinished(String fileName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ConverterListenerStub.DESCRIPTOR);
                    _data.writeString(fileName);
                    // Flags 0 make the call block until the stub replies. When transact returns
                    // true, or no default implementation is set, readException rethrows any
                    // exception the stub wrote; only a false result with a default set replays the
                    // call locally.
                    if (this.remote.transact(1, _data, _reply, 0) || ConverterListenerStub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    ConverterListenerStub.getDefaultImpl().onFinished(fileName);
                } finally {
                    // The pooled Parcels are returned in finally, so they are recycled even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // video.converter.ipc.ConverterListener
            public void onProgress(int progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ConverterListenerStub.DESCRIPTOR);
                    _data.writeInt(progress);
                    // Code 2 must match the onProgress branch in onTransact.
                    if (this.remote.transact(2, _data, _reply, 0) || ConverterListenerStub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    ConverterListenerStub.getDefaultImpl().onProgress(progress);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // video.converter.ipc.ConverterListener
            public void onError(int errorType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ConverterListenerStub.DESCRIPTOR);
                    _data.writeInt(errorType);
                    // Code 3 must match the onError branch in onTransact.
                    if (this.remote.transact(3, _data, _reply, 0) || ConverterListenerStub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    ConverterListenerStub.getDefaultImpl().onError(errorType);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
