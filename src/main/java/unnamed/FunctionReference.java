package unnamed;

/**
 * Base of a bound method reference; only the receiver is read back, by the subclass's invoke.
 */
public abstract class FunctionReference {
    protected final Object receiver;

    protected FunctionReference(int arity, Object receiver, Class<?> owner, String name, String signature, int flags) {
        this.receiver = receiver;
    }
}
