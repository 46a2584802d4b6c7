package unnamed;

/**
 * A block with no arguments, run by relay and by the threads that Threads.start starts.
 */
@FunctionalInterface
public interface Thunk {
    Object invoke();
}
