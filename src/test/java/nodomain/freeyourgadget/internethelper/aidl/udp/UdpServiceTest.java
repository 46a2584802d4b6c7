/*
 * Drives UdpService and WifiService through their binders under Robolectric, with a real loopback
 * DatagramSocket as the UDP peer. Networks are requested through WifiService and made available by
 * calling the registered system callback directly; that callback is kept so onLost can be fired
 * later. Channels are opened to the peer's port with a callback that queues every close reason.
 * The tests check the reason given for a refusal, a client close, a client death, a network loss
 * and a service stop, that each reason is given once, and that the service's channels set ends up
 * empty.
 */
package nodomain.freeyourgadget.internethelper.aidl.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nodomain.freeyourgadget.internethelper.R;
import nodomain.freeyourgadget.internethelper.aidl.wifi.IWifiService;
import nodomain.freeyourgadget.internethelper.aidl.wifi.WifiNetworks;
import nodomain.freeyourgadget.internethelper.aidl.wifi.WifiService;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

@RunWith(RobolectricTestRunner.class)
public class UdpServiceTest {
    /**
     * buildService only builds the controller; setUp creates the service and tearDown destroys it.
     */
    private final ServiceController<UdpService> controller = Robolectric.buildService(UdpService.class);
    /**
     * Maps each networkRequestId to the system callback registered for it, so a test can later
     * report that network as lost.
     */
    private final Map<String, NetworkCallback> systemCallbacks = new HashMap<>();
    /**
     * A blocking queue lets a test wait, with a timeout, for reasons that are given after the call
     * that caused them returns.
     */
    private final BlockingQueue<String> reasons = new LinkedBlockingQueue<>();
    private final IUdpCallback$Stub callback = new IUdpCallback$Stub() {
        @Override
        public void onClosed(String reason) {
            reasons.add(reason);
        }
    };
    private UdpService service;
    private IBinder udpBinder;
    private IBinder wifiBinder;
    private DatagramSocket peer;

    @Before
    public void setUp() throws Exception {
        service = controller.create().get();
        udpBinder = service.onBind(new Intent());
        wifiBinder = Robolectric.setupService(WifiService.class).onBind(new Intent());
        // Port 0 lets the system pick a free loopback port. The 5-second timeout makes receive
        // fail instead of hanging when no datagram arrives.
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        peer.setSoTimeout(5000);
    }

    @After
    public void tearDown() {
        controller.destroy();
        peer.close();
    }

    /** Requests a network through the WifiService binder and lets the system make it available. */
    private String available(Network network) throws Exception {
        ConnectivityManager cm = service.getSystemService(ConnectivityManager.class);
        // Each request registers one new callback, so the earlier ones are copied first to tell
        // the new one apart and to avoid firing them again.
        List<NetworkCallback> before = new ArrayList<>(shadowOf(cm).getNetworkCallbacks());
        String id = ((IWifiService) wifiBinder.queryLocalInterface(IWifiService.DESCRIPTOR))
                .requestNetwork(new NetworkRequest.Builder().build());
        for (NetworkCallback systemCallback : shadowOf(cm).getNetworkCallbacks()) {
            if (!before.contains(systemCallback)) {
                systemCallbacks.put(id, systemCallback);
                // This puts the network into WifiNetworks under the new id, which Robolectric
                // would never do on its own.
                systemCallback.onAvailable(network);
            }
        }
        return id;
    }

    private ParcelFileDescriptor open(String address, String id) throws Exception {
        return ((IUdpService) udpBinder).open(address, peer.getLocalPort(), id, callback);
    }

    /**
     * The reason must arrive within 5 seconds, no channel may remain, and any second reason within
     * 200 ms fails the check.
     */
    private void assertClosed(String reason) throws Exception {
        assertEquals(reason, reasons.poll(5, TimeUnit.SECONDS));
        assertTrue(service.channels.isEmpty());
        assertNull("the callback is told once", reasons.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void bindReturnsBothInterfaces() throws Exception {
        assertEquals(IUdpService.DESCRIPTOR, udpBinder.getInterfaceDescriptor());
        assertEquals(IWifiService.DESCRIPTOR, wifiBinder.getInterfaceDescriptor());
    }

    @Test
    public void versionAndRefusedOpenThroughTransact() throws Exception {
        assertEquals(UdpService.VERSION, ((IUdpService) udpBinder).version());
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(IUdpService.DESCRIPTOR);
        // A raw transact checks the wire format: the token goes first, and the reply holds an
        // exception header before the int.
        udpBinder.transact(IUdpService$Stub.TRANSACTION_version, data, reply, 0);
        reply.readException();
        assertEquals(1, reply.readInt());

        // setDataSize(0) empties both parcels so they can be reused for the second call.
        data.setDataSize(0);
        reply.setDataSize(0);
        data.writeInterfaceToken(IUdpService.DESCRIPTOR);
        data.writeString("127.0.0.1");
        data.writeInt(9);
        data.writeString("unknown");
        data.writeStrongBinder(callback);
        udpBinder.transact(IUdpService$Stub.TRANSACTION_open, data, reply, 0);
        reply.readException();
        // A null descriptor is written as a 0 presence flag, so a refused open reads as 0 here.
        assertEquals("no descriptor", 0, reply.readInt());
        // The reason is already queued when transact returns, so poll needs no timeout.
        assertEquals("Network unknown is not available", reasons.poll());
    }

    @Test
    public void requestedNetworkIsHeldUntilLost() throws Exception {
        List<String> removed = new ArrayList<>();
        Function1<String, Unit> listener = id -> {
            removed.add(id);
            return Unit.INSTANCE;
        };
        WifiNetworks.INSTANCE.addRemoveListener(listener);
        Network network = ShadowNetwork.newInstance(3);
        String id = available(network);
        assertSame(network, WifiNetworks.INSTANCE.get(id));
        systemCallbacks.get(id).onLost(network);
        // The listener is removed before the asserts, so it is off the shared singleton even if
        // one of them fails.
        WifiNetworks.INSTANCE.removeRemoveListener(listener);
        assertNull(WifiNetworks.INSTANCE.get(id));
        assertEquals(List.of(id), removed);
    }

    @Test
    public void channelRelaysDatagramsBothWays() throws Exception {
        ParcelFileDescriptor client = open("localhost", available(ShadowNetwork.newInstance(4)));
        // Two writes of different lengths show that each write leaves as its own datagram with its
        // own length.
        Os.write(client.getFileDescriptor(), "one".getBytes(), 0, 3);
        Os.write(client.getFileDescriptor(), "three".getBytes(), 0, 5);
        DatagramPacket packet = new DatagramPacket(new byte[100], 100);
        peer.receive(packet);
        assertEquals("one", new String(packet.getData(), 0, packet.getLength()));
        peer.receive(packet);
        assertEquals("three", new String(packet.getData(), 0, packet.getLength()));

        // The replies go to the address the received datagrams came from, which is the service's
        // socket.
        peer.send(new DatagramPacket("four".getBytes(), 4, packet.getSocketAddress()));
        peer.send(new DatagramPacket("eleven".getBytes(), 6, packet.getSocketAddress()));
        byte[] buffer = new byte[100];
        // Each read returns exactly one datagram, so its length bounds the text.
        assertEquals("four", new String(buffer, 0, Os.read(client.getFileDescriptor(), buffer, 0, 100)));
        assertEquals("eleven", new String(buffer, 0, Os.read(client.getFileDescriptor(), buffer, 0, 100)));

        client.close();
        assertClosed("Closed by client");
    }

    @Test
    public void refusedOpensTellTheReason() throws Exception {
        assertNull(open("127.0.0.1", "unknown"));
        assertEquals("Network unknown is not available", reasons.poll());

        // A bindSocket failure whose cause is EPERM is the case that the service reports with
        // error_vpn_blocks_network.
        Network vpnBlocked = new Network(5) {
            @Override
            public void bindSocket(DatagramSocket socket) throws SocketException {
                SocketException e = new SocketException("bind");
                e.initCause(new ErrnoException("setsockopt", OsConstants.EPERM));
                throw e;
            }
        };
        assertNull(open("127.0.0.1", available(vpnBlocked)));
        assertEquals(service.getString(R.string.error_vpn_blocks_network), reasons.poll());

        String id = available(ShadowNetwork.newInstance(6));
        // A bracket with no closing bracket fails in name resolution, and the reason begins with
        // the host exactly as given.
        assertNull(open("[unresolvable", id));
        assertTrue(reasons.poll().startsWith("[unresolvable: invalid IPv6 address"));

        IUdpCallback deadClient = new IUdpCallback$Default() {
            @Override
            public void onClosed(String reason) {
                reasons.add(reason);
            }

            @Override
            public IBinder asBinder() {
                return new Binder() {
                    @Override
                    public void linkToDeath(DeathRecipient recipient, int flags) {
                        // A dead remote binder throws this checked exception
                        throw UdpService.sneakyThrow(new DeadObjectException());
                    }
                };
            }
        };
        assertNull(((IUdpService) udpBinder).open("127.0.0.1", peer.getLocalPort(), id, deadClient));
        assertClosed("Client died");
    }

    @Test
    public void networkLossClosesOnlyItsChannels() throws Exception {
        Network lost = ShadowNetwork.newInstance(7);
        String lostId = available(lost);
        open("127.0.0.1", lostId);
        open("127.0.0.1", available(ShadowNetwork.newInstance(8)));
        // The lost channel is found before onLost is fired, because afterwards it leaves channels.
        UdpServiceChannel lostChannel = service.channels.stream()
                .filter(channel -> channel.getNetworkRequestId().equals(lostId)).findFirst().get();
        systemCallbacks.get(lostId).onLost(lost);
        assertEquals("Network " + lostId + " was lost", reasons.poll(5, TimeUnit.SECONDS));
        assertTrue(lostChannel.getSocket().isClosed());
        assertEquals(1, service.channels.size());
        // No further reason within 200 ms shows that the other channel's callback was left alone.
        assertNull(reasons.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void clientDeathClosesItsChannel() throws Exception {
        open("127.0.0.1", available(ShadowNetwork.newInstance(9)));
        // binderDied is called directly, as the system would call it when the client process dies.
        service.channels.iterator().next().binderDied();
        assertClosed("Client died");
    }

    @Test
    public void serviceStopClosesEveryChannel() throws Exception {
        String id = available(ShadowNetwork.newInstance(10));
        open("127.0.0.1", id);
        controller.destroy();
        assertClosed("Service stopped");
    }
}
