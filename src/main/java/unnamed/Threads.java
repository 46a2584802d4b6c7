package unnamed;

public final class Threads {
    private Threads() {}

    /**
     * Starts a thread of the given name that runs the block once.
     */
    public static Thread start(String name, Thunk block) {
        Thread thread = new Thread(block::invoke, name);
        thread.start();
        return thread;
    }
}
