package TorsaLor;

/**
 * A point in whole pixels.
 */
public class Coord
{
    /**
     * Public and mutable so that solveQuadratic can fill output points in place.
     */
    public int x;
    public int y;
}
