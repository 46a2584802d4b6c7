package unnamed;

/**
 * Marks a synthetic constructor; no instance is ever made, so callers pass null.
 */
public final class ConstructorMarker {
    private ConstructorMarker() {}
}
