/*
 * Runs one UDP exchange from end to end inside a single test. It creates both services, takes
 * their local interfaces, requests a network, fires onAvailable by hand and opens a channel to the
 * peer. Messages are written to the returned descriptor on this thread while a second thread reads
 * up to one reply per message. The channel is then closed, and the closed report is awaited before
 * both services are destroyed.
 */
package nodomain.freeyourgadget.internethelper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.ParcelFileDescriptor;
import android.system.Os;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;

import java.io.FileDescriptor;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nodomain.freeyourgadget.internethelper.aidl.udp.IUdpCallback$Stub;
import nodomain.freeyourgadget.internethelper.aidl.udp.IUdpService;
import nodomain.freeyourgadget.internethelper.aidl.udp.UdpService;
import nodomain.freeyourgadget.internethelper.aidl.wifi.IWifiService;
import nodomain.freeyourgadget.internethelper.aidl.wifi.WifiService;

/**
 * The start: Robolectric plays the host, which creates and binds both services and makes the
 * requested network available, and this class plays a client app that sends the messages of
 * -Dsend (comma-separated) to the UDP peer of -Dpeer (host:port) and prints the replies.
 * Run: mvn test -Dtest=UdpExample -Dpeer=localhost:7777 -Dsend=hello,world
 */
@RunWith(RobolectricTestRunner.class)
public class UdpExample {

    @Test
    public void run() throws Exception {
        String peer = System.getProperty("peer", "localhost:7777");
        String[] messages = System.getProperty("send", "hello,world").split(",");

        // The host's part
        ServiceController<WifiService> wifiController = Robolectric.buildService(WifiService.class).create();
        ServiceController<UdpService> udpController = Robolectric.buildService(UdpService.class).create();
        // queryLocalInterface returns the stub itself, so calls go straight to the service's
        // methods without any parceling.
        IWifiService wifi = (IWifiService) wifiController.get().onBind(new Intent())
                .queryLocalInterface(IWifiService.DESCRIPTOR);
        IUdpService udp = (IUdpService) udpController.get().onBind(new Intent())
                .queryLocalInterface(IUdpService.DESCRIPTOR);

        // The client's part: a network, then a channel on it
        String networkRequestId = wifi.requestNetwork(new NetworkRequest.Builder().build());
        ConnectivityManager cm = wifiController.get().getSystemService(ConnectivityManager.class);
        // Robolectric never makes the network available on its own, so every registered callback
        // is given onAvailable here.
        shadowOf(cm).getNetworkCallbacks().forEach(callback -> callback.onAvailable(ShadowNetwork.newInstance(100)));

        CountDownLatch closed = new CountDownLatch(1);
        // The split is on the last colon, so localhost:7777 gives host localhost and port 7777. A
        // peer with no colon gives -1, and substring throws.
        int colon = peer.lastIndexOf(':');
        ParcelFileDescriptor channel = udp.open(peer.substring(0, colon), Integer.parseInt(peer.substring(colon + 1)),
                networkRequestId, new IUdpCallback$Stub() {
                    @Override
                    public void onClosed(String reason) {
                        System.out.println("closed: " + reason);
                        closed.countDown();
                    }
                });
        // A null channel means the open was refused, and the reason has already gone to onClosed,
        // so nothing is sent.
        if (channel != null) {
            FileDescriptor fd = channel.getFileDescriptor();
            Thread reader = new Thread(() -> {
                // 65535 bytes is at least the largest UDP payload, so no reply is cut short by the
                // buffer.
                byte[] buffer = new byte[65535];
                try {
                    for (int i = 0; i < messages.length; i++) {
                        int length = Os.read(fd, buffer, 0, buffer.length);
                        if (length <= 0) break;
                        System.out.println("reply: " + new String(buffer, 0, length));
                    }
                } catch (Exception e) {
                    System.out.println("read failed: " + e.getMessage());
                }
            });
            reader.start();
            for (String message : messages) {
                byte[] bytes = message.getBytes();
                Os.write(fd, bytes, 0, bytes.length);
                System.out.println("sent: " + message);
            }
            // join waits at most three seconds, so a peer that never answers does not hold the
            // run; the reader may still be blocked when the channel closes.
            reader.join(3000);
            channel.close();
            closed.await(3, TimeUnit.SECONDS);
        }
        udpController.destroy();
        wifiController.destroy();
    }
}
