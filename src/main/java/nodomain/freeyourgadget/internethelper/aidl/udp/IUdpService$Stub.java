/*
 * Receives the binder calls of IUdpService and turns each one into a call on the abstract version
 * or open methods that a subclass supplies. onTransact first checks the interface token for call
 * codes and answers the descriptor query. It then reads the arguments for the code, calls the
 * method, and writes an empty exception header ahead of the result.
 */
package nodomain.freeyourgadget.internethelper.aidl.udp;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public abstract class IUdpService$Stub extends Binder implements IUdpService {

    static final int TRANSACTION_version = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_open = IBinder.FIRST_CALL_TRANSACTION + 1;

    public IUdpService$Stub() {
        attachInterface(this, IUdpService.DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only codes in the call range carry an interface token. System codes such as
        // INTERFACE_TRANSACTION arrive without one, so checking the token for them would fail.
        if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface(IUdpService.DESCRIPTOR);
        }
        switch (code) {
            case INTERFACE_TRANSACTION:
            {
                reply.writeString(IUdpService.DESCRIPTOR);
                return true;
            }
        }
        switch (code) {
        case TRANSACTION_version: {
            int result = this.version();
            // The header comes before the int because the caller's readException consumes it first
            // and only then reads the result.
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }
        case TRANSACTION_open: {
            // The arguments are read in the order the caller wrote them.
            String address = data.readString();
            int port = data.readInt();
            String networkRequestId = data.readString();
            IUdpCallback callback = IUdpCallback$Stub.asInterface(data.readStrongBinder());
            ParcelFileDescriptor result = this.open(address, port, networkRequestId, callback);
            reply.writeNoException();
            // A returned descriptor is closed here once written, since the caller now owns it.
            reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            return true;
        }
        default:
            // Codes that are not handled here go to Binder, which handles the remaining system
            // transactions or returns false.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
