package nodomain.freeyourgadget.internethelper.aidl.udp;

import android.app.Service;
import android.content.Intent;
import android.net.Network;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nodomain.freeyourgadget.internethelper.Logging;
import nodomain.freeyourgadget.internethelper.R;
import nodomain.freeyourgadget.internethelper.aidl.wifi.WifiNetworks;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * A service that opens UDP connections on the requested networks.
 * <p>
 * Once a connection is established, socket management is delegated to the client process
 * by passing one end of a unix domain socket pair.
 * <p>
 * The client is notified when the UDP socket is closed.
 */
public final class UdpService extends Service {

    /**
     * Version of the service interface, reported to clients.
     */
    public static final int VERSION = 1;
    private static final int BUFFER_SIZE = 65535;

    /**
     * A concurrent set is used because relay threads remove channels while network loss or
     * onDestroy iterate over it.
     */
    final Set<UdpServiceChannel> channels = ConcurrentHashMap.newKeySet();

    public static final UdpService$Companion Companion = new UdpService$Companion(null);
    private final IUdpService$Stub iUdpService = new IUdpService$Stub() {
        @Override
        public int version() {
            return VERSION;
        }

        @Override
        public ParcelFileDescriptor open(String address, int port, String networkRequestId, IUdpCallback callback) {
            String name = address + ":" + port;
            Logging.get().debug("open({}, {}, {})", address, port, networkRequestId);
            // A null network leaves nothing to bind to, so the client is told through the callback
            // and receives null.
            Network network = WifiNetworks.INSTANCE.get(networkRequestId);
            if (network == null) {
                reject(callback, name, "Network " + networkRequestId + " is not available");
                return null;
            }

            DatagramSocket socket;
            try {
                // The socket starts unbound and unconnected; connect() binds it to the network
                // first.
                socket = new DatagramSocket();
            } catch (SocketException e) {
                reject(callback, name, Objects.toString(e.getMessage(), e.getClass().getSimpleName()));
                return null;
            }

            var rawParentTxFd = new FileDescriptor();
            var rawChildTxFd = new FileDescriptor();
            ParcelFileDescriptor child;
            try {
                connect(network, socket, address, port);

                // Create a unix domain socket pair, using SOCK_SEQPACKET and blocking semantics which will
                // cause read() and write() to fail with an EBADF exception once the socket gets closed.
                //
                // This is in contrast to SOCK_DGRAM and SOCK_STREAM which cause read() to return without
                // error and return end-of-stream (return 0).
                try {
                    android.system.Os.socketpair(OsConstants.AF_UNIX, OsConstants.SOCK_SEQPACKET, 0,
                            rawParentTxFd, rawChildTxFd);
                } catch (ErrnoException e) {
                    // Java sockets throw only IO exceptions, so we just convert this
                    IOException exc = new IOException(e.getMessage());
                    exc.initCause(e);
                    throw exc;
                }

                // Hand a duplicate of the child end to the client
                child = ParcelFileDescriptor.dup(rawChildTxFd);
            } catch (IOException e) {
                // Everything opened so far is released; valid() skips descriptors the socketpair
                // never filled.
                socket.close();
                if (rawParentTxFd.valid())
                    closeQuietly(rawParentTxFd);
                if (rawChildTxFd.valid())
                    closeQuietly(rawChildTxFd);
                reject(callback, name, Objects.toString(e.getMessage(), e.getClass().getSimpleName()));
                return null;
            }

            // Close our copy of the child end
            closeQuietly(rawChildTxFd);

            // The channel takes ownership of the socket and the parent end; from here on close()
            // releases them.
            var channel = new UdpServiceChannel(UdpService.this, name, networkRequestId, socket,
                    rawParentTxFd, callback);
            // Added before the recheck below. A loss after this point reaches onNetworkRemoved,
            // and a loss before it is caught by the recheck.
            channels.add(channel);
            channel.start();

            // Close the channel if the client dies
            try {
                // If linking fails, close() below still stops the relays that were just started.
                callback.asBinder().linkToDeath(channel, 0);
            } catch (RemoteException e) {
                Logging.get().error(e, "{}: client is dead", name);
                channel.close("Client died");
                try {
                    // The client never receives the child descriptor, so it is closed here; open()
                    // declares no IOException, so it is rethrown unchecked.
                    child.close();
                } catch (IOException ex) {
                    throw sneakyThrow(ex);
                }
                return null;
            }

            if (WifiNetworks.INSTANCE.get(networkRequestId) == null) {
                // The network may have been lost in the meantime
                channel.close("Network " + networkRequestId + " was lost");
            }

            Logging.get().info("{}: opened on network {}", name, networkRequestId);
            // The caller owns the returned descriptor; the service keeps only the parent end.
            return child;
        }
    };

    /**
     * Errors are logged instead of thrown, so cleanup paths carry on.
     */
    void closeQuietly(FileDescriptor fd) {
        try {
            android.system.Os.close(fd);
        } catch (ErrnoException e) {
            Logging.get().error(e, "Failed to close fd");
        }
    }

    /**
     * Any bind, resolve or connect failure surfaces as an IOException, and the caller then
     * releases the socket.
     */
    void connect(Network network, DatagramSocket socket, String address, int port) throws IOException {
        try {
            network.bindSocket(socket);
        } catch (SocketException e) {
            Throwable exception = e.getCause();
            ErrnoException errno = exception instanceof ErrnoException
                    ? (ErrnoException) exception
                    : null;
            // EPERM => specified network is not in list of allowed networks
            if (errno != null && errno.errno == OsConstants.EPERM) {
                // The message is made readable and the original exception is kept as the cause.
                throw new IOException(getString(R.string.error_vpn_blocks_network), e);
            } else {
                throw e;
            }
        }

        // Resolves the name through the given network, so the lookup uses the same network as the
        // traffic.
        InetAddress inetAddress = network.getByName(address);
        // Connecting fixes the peer, so sends need no address and receive only accepts datagrams
        // from that peer.
        socket.connect(new InetSocketAddress(inetAddress, port));
    }

    /**
     * Closes every channel on the removed network; close() removes it from the concurrent set,
     * which is allowed during iteration.
     */
    private final Function1<String, Unit> onNetworkRemoved = networkRequestId -> {
        for (var channel : channels) {
            if (Intrinsics.areEqual(channel.getNetworkRequestId(), networkRequestId)) {
                channel.close("Network " + networkRequestId + " was lost");
            }
        }
        return Unit.INSTANCE;
    };

    /**
     * Reports a failed open; a dead client is only logged.
     */
    void reject(IUdpCallback callback, String name, String reason) {
        Logging.get().warn("{}: failed to open ({})", name, reason);
        try {
            callback.onClosed(reason);
        } catch (RemoteException e) {
            Logging.get().error(e, "{}: failed to notify callback", name);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logging.get().debug("onBind({})", intent);
        return iUdpService.asBinder();
    }

    @Override
    public void onCreate() {
        Logging.get().trace(() -> {
            return "onCreate()";
        });
        super.onCreate();
        // The listener stays registered for the service's lifetime and is removed in onDestroy.
        WifiNetworks.INSTANCE.addRemoveListener(onNetworkRemoved);
    }

    @Override
    public void onDestroy() {
        Logging.get().trace(() -> {
            return "onDestroy()";
        });
        super.onDestroy();
        WifiNetworks.INSTANCE.removeRemoveListener(onNetworkRemoved);
        // close() removes each channel while it is iterated, which the concurrent set allows.
        for (var connection : channels) {
            connection.close("Service stopped");
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
