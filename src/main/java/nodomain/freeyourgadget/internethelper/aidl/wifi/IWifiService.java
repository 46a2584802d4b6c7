package nodomain.freeyourgadget.internethelper.aidl.wifi;

import android.net.NetworkRequest;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWifiService extends IInterface {
    String DESCRIPTOR = "nodomain.freeyourgadget.internethelper.aidl.wifi.IWifiService";
    /**
     * Requests a network and returns the networkRequestId that UDP channels are opened on.
     */
    String requestNetwork(NetworkRequest request) throws RemoteException;
}
