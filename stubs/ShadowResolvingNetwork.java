/*
 * Stand-in for the part of the Android platform that Robolectric lacks: Network.getByName, which
 * there fails for want of InetAddress.getByNameOnNet. Names are resolved by the JVM's resolver.
 */
import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.net.InetAddress;
import java.net.UnknownHostException;

@Implements(Network.class)
public class ShadowResolvingNetwork extends ShadowNetwork {

    @Implementation
    protected InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }
}
