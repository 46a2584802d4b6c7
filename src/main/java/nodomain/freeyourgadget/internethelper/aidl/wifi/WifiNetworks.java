package nodomain.freeyourgadget.internethelper.aidl.wifi;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import nodomain.freeyourgadget.internethelper.Logging;

/**
 * The networks the program holds, by networkRequestId.
 * <p>
 * Concurrent collections are used because relay and binder threads read them while the system's
 * network callbacks write them.
 */
public final class WifiNetworks {

    public static final WifiNetworks INSTANCE = new WifiNetworks();

    private final Map<String, Network> networks = new ConcurrentHashMap<>();
    private final Set<Function1<String, Unit>> removeListeners = ConcurrentHashMap.newKeySet();

    private WifiNetworks() {}

    /**
     * Returns the network once the system made it available, else null.
     */
    public Network get(String networkRequestId) {
        return networks.get(networkRequestId);
    }

    public void addRemoveListener(Function1<String, Unit> listener) {
        removeListeners.add(listener);
    }

    public void removeRemoveListener(Function1<String, Unit> listener) {
        removeListeners.remove(listener);
    }

    /**
     * Asks the system for a network and returns the new id it will be held under.
     */
    public String request(ConnectivityManager connectivityManager, NetworkRequest request) {
        String networkRequestId = UUID.randomUUID().toString();
        connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Logging.get().info("{}: network {} available", networkRequestId, network);
                networks.put(networkRequestId, network);
            }

            @Override
            public void onLost(Network network) {
                Logging.get().info("{}: network {} lost", networkRequestId, network);
                networks.remove(networkRequestId);
                for (var listener : removeListeners) {
                    listener.invoke(networkRequestId);
                }
            }
        });
        return networkRequestId;
    }
}
