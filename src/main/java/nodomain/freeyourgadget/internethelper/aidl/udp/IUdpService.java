package nodomain.freeyourgadget.internethelper.aidl.udp;

import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IUdpService extends IInterface {
    String DESCRIPTOR = "nodomain.freeyourgadget.internethelper.aidl.udp.IUdpService";
    /**
     * Reports the version of this interface.
     */
    int version() throws RemoteException;
    /**
     * Opens a UDP channel to address:port on the requested network; null when it is refused, with
     * the reason given to the callback.
     */
    ParcelFileDescriptor open(String address, int port, String networkRequestId, IUdpCallback callback) throws RemoteException;
}
