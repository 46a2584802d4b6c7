package nodomain.freeyourgadget.internethelper.aidl.udp;

import unnamed.ConstructorMarker;

/**
 * Holds no state; the marker constructor only delegates to the private one.
 */
public final class UdpService$Companion {
    private UdpService$Companion() {}

    public UdpService$Companion(ConstructorMarker marker) {
        this();
    }
}
