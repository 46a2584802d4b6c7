package nodomain.freeyourgadget.internethelper.aidl.udp;

import android.system.ErrnoException;

import java.io.IOException;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReference;

/**
 * Wraps sendLoop as a Function0; the string it returns becomes the close reason in relay.
 */
final class SendLoopReference extends FunctionReference implements Function0 {
    public SendLoopReference(Object receiver) {
        super(0, receiver, UdpServiceChannel.class, "sendLoop", "sendLoop()Ljava/lang/String;", 0);
    }

    @Override
    public final String invoke() {
        try {
            return ((UdpServiceChannel) this.receiver).sendLoop();
        } catch (IOException | ErrnoException e) {
            // Rethrown undeclared so relay's catch blocks still see IOException and
            // ErrnoException.
            throw UdpService.sneakyThrow(e);
        }
    }
}
