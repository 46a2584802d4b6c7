/*
 * Adapts receiveLoop to a Kotlin Function0 so relay can run it. IOException and ErrnoException
 * leave invoke undeclared, and relay catches them again as checked types.
 */
package nodomain.freeyourgadget.internethelper.aidl.udp;

import android.system.ErrnoException;

import java.io.IOException;

import kotlin.KotlinNothingValueException;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReference;

/**
 * Wraps receiveLoop as a Function0 for relay, passing its checked exceptions through undeclared.
 */
final class ReceiveLoopReference extends FunctionReference implements Function0 {
    public ReceiveLoopReference(Object receiver) {
        super(0, receiver, UdpServiceChannel.class, "receiveLoop", "receiveLoop()Ljava/lang/Void;", 0);
    }

    @Override
    public final Void invoke() {
        try {
            ((UdpServiceChannel) this.receiver).receiveLoop();
        } catch (IOException | ErrnoException e) {
            throw UdpService.sneakyThrow(e);
        }
        // Reached only if receiveLoop returned, which its endless loop does not do normally.
        throw new KotlinNothingValueException();
    }
}
