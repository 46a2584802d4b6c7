/*
 * Calls a callback binder in another process: onClosed writes the descriptor token and the reason
 * into a parcel and transacts it to the remote binder.
 */
package nodomain.freeyourgadget.internethelper.aidl.udp;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class IUdpCallbackStubProxy implements IUdpCallback {

    private IBinder mRemote;

    public IUdpCallbackStubProxy(IBinder remote) {
        mRemote = remote;
    }

    @Override
    public IBinder asBinder() {
        return mRemote;
    }

    public String getInterfaceDescriptor() {
        return IUdpCallback.DESCRIPTOR;
    }

    @Override
    public void onClosed(String reason) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(IUdpCallback.DESCRIPTOR);
            data.writeString(reason);
            // Oneway with a null reply, so the call returns without waiting for the remote
            // onClosed to run. The parcel is recycled either way.
            mRemote.transact(IUdpCallback$Stub.TRANSACTION_onClosed, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
