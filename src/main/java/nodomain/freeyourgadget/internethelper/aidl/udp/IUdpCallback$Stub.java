/*
 * Receiving side of the callback binder. A subclass implements onClosed, and onTransact decodes
 * incoming transactions and dispatches them to it. asInterface returns the local object when the
 * binder lives in this process, and otherwise wraps the binder in a proxy that sends transactions.
 */
package nodomain.freeyourgadget.internethelper.aidl.udp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IUdpCallback$Stub extends Binder implements IUdpCallback {

    static final int TRANSACTION_onClosed = IBinder.FIRST_CALL_TRANSACTION + 0;

    public IUdpCallback$Stub() {
        // Registers this object under the descriptor so that queryLocalInterface in asInterface
        // finds it without a proxy.
        attachInterface(this, IUdpCallback.DESCRIPTOR);
    }

    public static IUdpCallback asInterface(IBinder obj) {
        if (obj == null) return null;
        IInterface iin = obj.queryLocalInterface(IUdpCallback.DESCRIPTOR);
        if (iin instanceof IUdpCallback) {
            return (IUdpCallback) iin;
        }
        return new IUdpCallbackStubProxy(obj);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only codes in the call range carry an interface token, so system codes such as
        // INTERFACE_TRANSACTION skip the check.
        if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface(IUdpCallback.DESCRIPTOR);
        }
        switch (code) {
            case INTERFACE_TRANSACTION:
            {
                reply.writeString(IUdpCallback.DESCRIPTOR);
                return true;
            }
        }
        switch (code) {
        case TRANSACTION_onClosed: {
            String reason = data.readString();
            // The proxy sends this call oneway with no reply parcel, so nothing is written back
            // before returning true.
            this.onClosed(reason);
            return true;
        }
        default:
            return super.onTransact(code, data, reply, flags);
        }
    }
}
