/*
 * Relays one connected UDP socket to one end of a local socket pair, in both directions, on two
 * threads that start launches. The receive thread copies each datagram into the pair, and the send
 * thread sends each packet read from the pair as a datagram. Whichever loop ends first calls
 * close, which tears down both endpoints so the other loop ends as well. The second relay to
 * finish then closes the pair descriptor. close runs its body once and reports the first reason to
 * the callback.
 */
package nodomain.freeyourgadget.internethelper.aidl.udp;

import android.os.IBinder;
import android.os.RemoteException;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import org.jetbrains.annotations.NotNull;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.PortUnreachableException;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;

import nodomain.freeyourgadget.internethelper.Logging;

final class UdpServiceChannel implements IBinder.DeathRecipient {

    /**
     * At least as large as any UDP datagram, so neither loop cuts a packet short.
     */
    private static final int BUFFER_SIZE = 65535;

    @NotNull
    private final String name;
    @NotNull
    private final String networkRequestId;
    @NotNull
    private final DatagramSocket socket;
    @NotNull
    private final FileDescriptor fd;
    @NotNull
    private final IUdpCallback callback;

    /**
     * Set by the first close call. Later calls, from the other loop, binderDied or the service, do
     * nothing.
     */
    private final AtomicBoolean closed;
    private final AtomicInteger runningRelays;

    public UdpServiceChannel(UdpService service,
                             @NotNull String name,
                             @NotNull String networkRequestId,
                             @NotNull DatagramSocket socket,
                             @NotNull FileDescriptor fd,
                             @NotNull IUdpCallback callback) {
        this.service = service;
        this.name = name;
        this.networkRequestId = networkRequestId;
        this.socket = socket;
        this.fd = fd;
        this.callback = callback;
        closed = new AtomicBoolean(false);
        // One count per relay thread, so the pair descriptor is closed only after both loops have
        // stopped using it.
        runningRelays = new AtomicInteger(2);
    }

    final UdpService service;

    /**
     * Leaves only by throwing, for example when close shuts the socket while receive is blocked.
     */
    final Void receiveLoop() throws IOException, ErrnoException {
        byte[] buffer = new byte[BUFFER_SIZE];
        DatagramPacket packet = new DatagramPacket(buffer, BUFFER_SIZE);
        while (true) {
            // receive shrinks the packet length to the size of the last datagram, so the length
            // must be reset before each call.
            packet.setLength(BUFFER_SIZE);

            try {
                socket.receive(packet);
            } catch (PortUnreachableException e) {
                Logging.get().debug("{}: port unreachable: {}", name, e.getMessage());
                continue;
            }

            Logging.get().debug("{}: received {} bytes", name, packet.getLength());
            // Empty datagrams are dropped rather than written to the pair as empty packets.
            if (packet.getLength() > 0) {
                Os.write(fd, buffer, 0, packet.getLength());
            }
        }
    }

    private final void relay(Function0<?> block) {
        String reason;
        try {
            // The receive loop never returns normally, so its reason comes from the catch clauses.
            // The send loop may also return "Closed by client".
            reason = invokeBlock(block);
        } catch (IOException e) {
            reason = Objects.toString(e.getMessage(), e.getClass().getSimpleName());
        } catch (ErrnoException e) {
            reason = Objects.toString(e.getMessage(), e.getClass().getSimpleName());
        }
        // Closing here stops the other loop: closing the socket ends receive, and shutting down
        // the pair ends read.
        close(reason);

        // Example: the send thread finishes first and the count drops from 2 to 1, so fd stays
        // open. The receive thread then finishes, the count drops from 1 to 0, and fd is closed.
        if (runningRelays.decrementAndGet() == 0) {
            service.closeQuietly(fd);
        }
    }

    // The loops throw their checked exceptions through the block undeclared
    private static String invokeBlock(Function0<?> block) throws IOException, ErrnoException {
        return (String) block.invoke();
    }

    final String sendLoop() throws IOException, ErrnoException {
        byte[] buffer = new byte[BUFFER_SIZE];
        while (true) {
            // This will throw an ErrnoException(EBADF) when the
            // app closes the socket while Os.read() is waiting
            // for data.
            //
            // For this to work, the socket pair must be created
            // using the SOCK_SEQPACKET constant, otherwise Os.read()
            // will return 0 on a socket error.
            int bytesRead = Os.read(fd, buffer, 0, BUFFER_SIZE);
            // A read of zero bytes is treated as the client closing its end.
            if (bytesRead <= 0) {
                return "Closed by client";
            }

            Logging.get().debug("{}: sending {} bytes", name, bytesRead);
            try {
                // The packet has no address, so it goes to the address the socket was connected
                // to. Each packet read from the pair becomes one datagram.
                socket.send(new DatagramPacket(buffer, bytesRead));
            } catch (PortUnreachableException e) {
                Logging.get().debug("{}: port unreachable: {}", name, e.getMessage());
            }
        }
    }

    @Override
    public void binderDied() {
        close("Client died");
    }

    public final void close(String reason) {
        // compareAndSet lets exactly one caller run the teardown, even when both threads and
        // binderDied race.
        if (closed.compareAndSet(false, true)) {
            Logging.get().info("{}: closing ({})", name, reason);

            // Connection is closed, remove from active list
            service.channels.remove(this);

            try {
                // Throws NoSuchElementException if linkToDeath never ran, as when close runs
                // before open links the callback.
                callback.asBinder().unlinkToDeath(this, 0);
            } catch (NoSuchElementException e) {
                Logging.get().debug("{}: callback was not linked: {}", name, e.getMessage());
            }

            // Close the UDP socket, then shut down our end of the socket pair
            socket.close();
            // The socket is already closed at this point, which wakes the receive thread. Shutting
            // down the pair wakes the send thread's read, while the descriptor itself stays open
            // until both relays end.
            try {
                android.system.Os.shutdown(fd, OsConstants.SHUT_RDWR);
            } catch (ErrnoException e) {
                // Might throw, just respond that it failed to shut down
                Logging.get().error(e, "{}: failed to shut down socket pair", name);
            }

            // Callback is oneway (async), but the remote side may have died
            try {
                // Only the first reason ever reaches the client, because later close calls skip
                // this whole block.
                callback.onClosed(reason);
            } catch (RemoteException e) {
                Logging.get().error(e, "{}: failed to notify callback", name);
            }
        }
    }

    @NotNull
    public final IUdpCallback getCallback() {
        return this.callback;
    }

    @NotNull
    public final FileDescriptor getFd() {
        return this.fd;
    }

    @NotNull
    public final String getName() {
        return this.name;
    }

    @NotNull
    public final String getNetworkRequestId() {
        return this.networkRequestId;
    }

    @NotNull
    public final DatagramSocket getSocket() {
        return this.socket;
    }

    public final void start() {
        // Both threads start immediately as non-daemon threads at default priority. Each runs its
        // loop through relay, which closes the channel when that loop ends.
        ThreadsKt.thread(true, false, null, "UdpReceive-" + this.name, -1, () -> {
            relay(new ReceiveLoopReference(this));
            return Unit.INSTANCE;
        });
        ThreadsKt.thread(true, false, null, "UdpSend-" + this.name, -1, () -> {
            relay(new SendLoopReference(this));
            return Unit.INSTANCE;
        });
    }
}
