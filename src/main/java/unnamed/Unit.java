package unnamed;

/**
 * The one value that blocks and callbacks return when they have nothing to return.
 */
public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {}
}
