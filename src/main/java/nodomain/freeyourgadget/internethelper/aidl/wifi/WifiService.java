/*
 * Binds clients to an IWifiService whose requestNetwork hands each NetworkRequest, together with
 * this service's ConnectivityManager, to the shared WifiNetworks and returns the new
 * networkRequestId.
 */
package nodomain.freeyourgadget.internethelper.aidl.wifi;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.IBinder;

import nodomain.freeyourgadget.internethelper.Logging;

/**
 * A service that requests networks for clients, which then open UDP channels on them through
 * UdpService.
 */
public final class WifiService extends Service {

    private final IWifiService$Stub iWifiService = new IWifiService$Stub() {
        @Override
        public String requestNetwork(NetworkRequest request) {
            Logging.get().debug("requestNetwork({})", request);
            // The id is returned at once, before the network is available. Until onAvailable runs,
            // WifiNetworks.get gives null for it.
            return WifiNetworks.INSTANCE.request(getSystemService(ConnectivityManager.class), request);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Logging.get().debug("onBind({})", intent);
        return iWifiService.asBinder();
    }
}
