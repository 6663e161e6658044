/*
 * Defines a Binder interface with five agent calls that can be made across processes.
 * RemoteAgentProxy turns each call into a Parcel transaction: it writes the interface token, then
 * the arguments in a fixed order, and sends them with one of five consecutive codes.
 * RemoteAgentStub.onTransact reads the arguments back in the same order and hands them to the
 * subclass's implementation. asInterface returns the local stub when caller and service share a
 * process, and a proxy otherwise.
 */
package com.zennora.analytics;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;

/**
 * The five methods carry the same arguments as the matching AnalyticsAgent2 entry points.
 */
public interface RemoteAgentInterface extends IInterface {
    void onResume(String activityName,long timeStamp) throws RemoteException;
    void onPause(String activityName,long timeStamp) throws RemoteException;
    void onPageStart(String pageName,long timeStamp) throws RemoteException;
    void onPageEnd(String pageName,long timeStamp) throws RemoteException;
    /**
     * The raw Map is sent with writeMap and comes back from readHashMap as a HashMap.
     */
    void onEvent(boolean escape, String eventId, Map attributes,long timeStamp,long duration) throws RemoteException;
    /**
     * A concrete subclass supplies the five methods. The constructor attaches it under DESCRIPTOR,
     * so queryLocalInterface can find it within the same process.
     */
    public static abstract class RemoteAgentStub extends Binder implements  RemoteAgentInterface {

        /**
         * Holds the remote IBinder and sends each call through it.
         */
        static class RemoteAgentProxy implements RemoteAgentInterface{

            private IBinder remote;

            RemoteAgentProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Each method gets two Parcels and transacts with flags 0, so the caller waits for the
             * reply. readException rethrows any exception the remote side wrote. Both parcels are
             * recycled in finally, even if the call fails.
             */
            public void onPause(String activityName,long timeStamp) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The string is written before the long because onTransact reads them back in
                    // that order.
                    _data.writeString(activityName);
                    _data.writeLong(timeStamp);
                    remote.transact(RemoteAgentStub.TRANSACTION_onPause, _data, _reply, 0);
                    _reply.readException();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onResume(String activityName,long timeStamp) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(activityName);
                    _data.writeLong(timeStamp);
                    remote.transact(RemoteAgentStub.TRANSACTION_onResume, _data, _reply, 0);
                    _reply.readException();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPageStart(String pageName, long timeStamp) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pageName);
                    _data.writeLong(timeStamp);
                    remote.transact(RemoteAgentStub.TRANSACTION_onPageStart, _data, _reply, 0);
                    _reply.readException();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onPageEnd(String pageName, long timeStamp) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(pageName);
                    _data.writeLong(timeStamp);
                    remote.transact(RemoteAgentStub.TRANSACTION_onPageEnd, _data, _reply, 0);
                    _reply.readException();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onEvent(boolean escape, String eventId, Map attributes,long timeStamp, long duration) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // The boolean is sent as an int, 1 or 0, and decoded as any non-zero value.
                    _data.writeInt(escape?1:0);
                    _data.writeString(eventId);
                    // The field order here (int, string, map, long, long) must match the reads in
                    // the TRANSACTION_onEvent case.
                    _data.writeMap(attributes);
                    _data.writeLong(timeStamp);
                    _data.writeLong(duration);
                    remote.transact(RemoteAgentStub.TRANSACTION_onEvent, _data, _reply, 0);
                    _reply.readException();

                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * A null binder gives null. A stub registered in this process is returned directly, so no
         * parceling happens. Any other binder is wrapped in a new proxy.
         */
        public static RemoteAgentInterface asInterface(IBinder service) {
            if (service == null) {
                return null;
            }
            IInterface iInterface = service.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof RemoteAgentInterface) {
                return (RemoteAgentInterface) iInterface;
            }else {
                return new RemoteAgentProxy(service);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case checks the token with enforceInterface, reads the arguments, calls the local
         * method and writes a no-exception reply. INTERFACE_TRANSACTION answers with the
         * descriptor, and unknown codes go to Binder's default handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                                     int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResume:{
                    data.enforceInterface(DESCRIPTOR);
                    String activityName = data.readString();
                    long timeStamp = data.readLong();
                    this.onResume(activityName,timeStamp);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPause:{
                    data.enforceInterface(DESCRIPTOR);
                    String activityName = data.readString();
                    long timeStamp = data.readLong();
                    this.onPause(activityName,timeStamp);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onPageStart:{
                    data.enforceInterface(DESCRIPTOR);
                    String pageName = data.readString();
                    long timeStamp = data.readLong();
                    this.onPageStart(pageName,timeStamp);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPageEnd:{
                    data.enforceInterface(DESCRIPTOR);
                    String pageName = data.readString();
                    long timeStamp = data.readLong();
                    this.onPageEnd(pageName,timeStamp);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onEvent:{
                    data.enforceInterface(DESCRIPTOR);
                    boolean escape = data.readInt()!=0;
                    String eventId = data.readString();
                    // The map is read with this class's class loader.
                    Map attributes = data.readHashMap(getClass().getClassLoader());
                    long timeStamp = data.readLong();
                    long duration = data.readLong();
                    this.onEvent(escape,eventId, attributes,timeStamp,duration);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Proxy and stub must use the same descriptor, or enforceInterface rejects the
         * transaction.
         */
        private static final String DESCRIPTOR = "com.zennora.analytics.IRemoteAgentInterface";
        /**
         * The codes are FIRST_CALL_TRANSACTION plus 0 through 4. A new method needs a new, unused
         * offset on both sides.
         */
        static final int TRANSACTION_onResume = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onPause = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onPageStart = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onPageEnd = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onEvent = (IBinder.FIRST_CALL_TRANSACTION + 4);

        /**
         * Attaching this object under DESCRIPTOR is what lets asInterface return it without a
         * proxy.
         */
        public RemoteAgentStub() {
            this.attachInterface(this, DESCRIPTOR);
        }
    }
}
