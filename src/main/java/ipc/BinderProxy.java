/*
 * Base for binder client proxies. A subclass gets a Parcel from obtainData already stamped with
 * DESCRIPTOR, writes its arguments into it and hands it to transactAndGetReply with a transaction
 * code. The reply comes back positioned after the exception header, and a RemoteException comes
 * back wrapped in a RuntimeException.
 */
package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of a remote interface: keeps the service's IBinder and sends it one transaction per call.
 */
public class BinderProxy implements IInterface {
    // The interface token each transaction starts with; the service checks it before reading the fields.
    public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    private final IBinder binder;

    public BinderProxy(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    protected Parcel obtainData() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
    }

    // Sends data (recycled here) and returns the reply, past the exception header, for the caller to read and recycle.
    protected Parcel transactAndGetReply(int code, Parcel data) {
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 makes the call synchronous, so reply is filled in by the time transact
            // returns.
            binder.transact(code, data, reply, 0);
            // Rethrows any exception that the remote side wrote into the reply. Without this call
            // the caller would read the header as data.
            reply.readException();
            return reply;
        } catch (RemoteException e) {
            reply.recycle();
            throw new RuntimeException(e);
        } finally {
            data.recycle();
        }
    }
}
