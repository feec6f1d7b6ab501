/*
 * Stand-in for the Niagara API (javax.baja): only what the bridge and the station stand-in call.
 */
package javax.baja.collection;

/** Walks a table's rows in order. */
public interface TableCursor<T> extends AutoCloseable
{
    /** Moves to the next row; false past the last. */
    boolean next();

    /** The current row. */
    T get();

    @Override
    void close();
}
