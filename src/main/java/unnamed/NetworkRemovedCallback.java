package unnamed;

/**
 * Told the networkRequestId of a network that the system lost.
 */
@FunctionalInterface
public interface NetworkRemovedCallback {
    Unit invoke(String networkRequestId);
}
