/*
 * Empty holder with a private constructor; the public overload taking a marker only delegates to
 * it.
 */
package nodomain.freeyourgadget.internethelper.aidl.udp;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class UdpService$Companion {
    private UdpService$Companion() {}

    public UdpService$Companion(DefaultConstructorMarker marker) {
        this();
    }
}
