/*
 * Defines the binder interface a client uses to ask the conversion service to start a conversion,
 * start a clip or full conversion, or stop. Each start call carries an optional CacheEntry and a
 * ConverterListener binder through which results come back. VideoConverterStub is the service
 * side: its onTransact reads each Parcel in the order Proxy writes it and calls the matching
 * method. Proxy is the client side and sends codes 1 to 4 under the DESCRIPTOR token. Code 1 is
 * used literally for startConversion, and codes 2 to 4 have named constants.
 */
package video.converter.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.media.cache.CacheEntry;

public interface VideoConverter extends IInterface {
    void startClipConversion(CacheEntry cacheEntry, ConverterListener converterListener) throws RemoteException;

    void startConversion(CacheEntry cacheEntry, ConverterListener converterListener) throws RemoteException;

    void startFullConversion(CacheEntry cacheEntry, ConverterListener converterListener) throws RemoteException;

    void stopConversion() throws RemoteException;

    public static abstract class VideoConverterStub extends Binder implements VideoConverter {
        /**
         * Token written by Proxy and checked by onTransact; both ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.torletro.service.IVideoConverter";
        /**
         * These values must match the literals the Proxy methods pass to transact.
         */
        static final int TRANSACTION_startClipConversion = 2;
        static final int TRANSACTION_startFullConversion = 3;
        static final int TRANSACTION_stopConversion = 4;

        public VideoConverterStub() {
            // Lets queryLocalInterface return this stub in-process, so asInterface hands out
            // direct calls instead of a Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static VideoConverter getDefaultImpl() {
            // Returns Proxy.defaultImpl, which Proxy calls only when transact returns false; null
            // unless assigned.
            return Proxy.defaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        public static VideoConverter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // Any binder whose local object is not a VideoConverter is wrapped in a Proxy.
            if (iin == null || !(iin instanceof VideoConverter)) {
                return new Proxy(obj);
            }
            return (VideoConverter) iin;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != INTERFACE_TRANSACTION) {
                if (code == 1) {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the fields in the order Proxy writes them: a presence int, the
                    // CacheEntry only when that int is non-zero, then the listener binder. If the
                    // listener binder comes from another process, asInterface wraps it in a
                    // ConverterListener Proxy, so the service's callbacks travel back as
                    // transactions; a null binder gives a null listener.
                    startConversion(data.readInt() != 0 ? CacheEntry.CREATOR.createFromParcel(data) : null, ConverterListener.ConverterListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                } else if (code == TRANSACTION_startClipConversion) {
                    data.enforceInterface(DESCRIPTOR);
                    startClipConversion(data.readInt() != 0 ? CacheEntry.CREATOR.createFromParcel(data) : null, ConverterListener.ConverterListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                } else if (code == TRANSACTION_startFullConversion) {
                    data.enforceInterface(DESCRIPTOR);
                    startFullConversion(data.readInt() != 0 ? CacheEntry.CREATOR.createFromParcel(data) : null, ConverterListener.ConverterListenerStub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                } else if (code != TRANSACTION_stopConversion) {
                    // Codes outside 1 to 4 go to Binder.onTransact, which returns false for codes
                    // it does not handle.
                    return super.onTransact(code, data, reply, flags);
                } else {
                    data.enforceInterface(DESCRIPTOR);
                    stopConversion();
                    reply.writeNoException();
                    return true;
                }
            } else {
                // Answers the framework's interface-name query with DESCRIPTOR.
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }

        /**
         * Client-side handle to the service in another process; each call blocks until the
         * service's onTransact returns.
         */
        public static class Proxy implements VideoConverter {
            public static VideoConverter defaultImpl;
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // video.converter.ipc.VideoConverter
            public void startConversion(CacheEntry dataInfo, ConverterListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(VideoConverterStub.DESCRIPTOR);
                    // Presence flag: a null entry is sent as a single 0, and the stub then passes
                    // null without reading any CacheEntry fields; otherwise 1 comes first,
                    // followed by the entry's own fields.
                    if (dataInfo != null) {
                        _data.writeInt(1);
                        dataInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // For a ConverterListenerStub, asBinder returns the stub itself, which gives
                    // the service a live handle to call back on.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // When transact returns true, or no default implementation is set,
                    // readException rethrows any exception the stub wrote. Only a false result
                    // with defaultImpl set runs the call locally instead.
                    if (this.remote.transact(1, _data, _reply, 0) || VideoConverterStub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    VideoConverterStub.getDefaultImpl().startConversion(dataInfo, listener);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // video.converter.ipc.VideoConverter
            public void startClipConversion(CacheEntry dataInfo, ConverterListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(VideoConverterStub.DESCRIPTOR);
                    if (dataInfo != null) {
                        _data.writeInt(1);
                        dataInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Code 2 matches TRANSACTION_startClipConversion in the stub.
                    if (this.remote.transact(2, _data, _reply, 0) || VideoConverterStub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    VideoConverterStub.getDefaultImpl().startClipConversion(dataInfo, listener);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // video.converter.ipc.VideoConverter
            public void startFullConversion(CacheEntry dataInfo, ConverterListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(VideoConverterStub.DESCRIPTOR);
                    if (dataInfo != null) {
                        _data.writeInt(1);
                        dataInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Code 3 matches TRANSACTION_startFullConversion in the stub.
                    if (this.remote.transact(3, _data, _reply, 0) || VideoConverterStub.getDefaultImpl() == null) {
                        _reply.readException();
                        return;
                    }
                    VideoConverterStub.getDefaultImpl().startFullConversion(dataInfo, listener);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // video.converter.ipc.VideoConverter
            public void stopConversion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(VideoConverterStub.DESCRIPTOR);
                    // Sends only the interface token, because stopConversion takes no arguments;
                    // code 4 matches TRANSACTION_stopConversion.
                    if (this.remote.transact(4, _data, _reply, 0) || VideoConverterStub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        VideoConverterStub.getDefaultImpl().stopConversion();
                    }
                } finally {
                    // Recycled in finally, so the pooled Parcels go back even when the call
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
