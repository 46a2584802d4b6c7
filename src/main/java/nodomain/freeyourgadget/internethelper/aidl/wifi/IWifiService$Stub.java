/*
 * Receives the binder calls of IWifiService. After checking the interface token and answering the
 * descriptor query, it reads a NetworkRequest from the parcel and passes it to the subclass's
 * requestNetwork. It replies with an empty exception header followed by the returned id.
 */
package nodomain.freeyourgadget.internethelper.aidl.wifi;

import android.net.NetworkRequest;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IWifiService$Stub extends Binder implements IWifiService {

    static final int TRANSACTION_requestNetwork = IBinder.FIRST_CALL_TRANSACTION + 0;

    public IWifiService$Stub() {
        attachInterface(this, IWifiService.DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface(IWifiService.DESCRIPTOR);
        }
        switch (code) {
            case INTERFACE_TRANSACTION:
            {
                reply.writeString(IWifiService.DESCRIPTOR);
                return true;
            }
        }
        switch (code) {
        case TRANSACTION_requestNetwork: {
            // readTypedObject reads a presence flag first, so a caller that wrote null gives a
            // null request here.
            NetworkRequest request = data.readTypedObject(NetworkRequest.CREATOR);
            String result = this.requestNetwork(request);
            reply.writeNoException();
            reply.writeString(result);
            return true;
        }
        default:
            return super.onTransact(code, data, reply, flags);
        }
    }
}
