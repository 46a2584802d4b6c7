package unnamed;

/**
 * Thrown where a function that never returns would have to produce a value.
 */
public final class NothingValueException extends RuntimeException {
}
