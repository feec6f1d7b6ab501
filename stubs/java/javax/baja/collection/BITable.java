/*
 * Stand-in for the Niagara API (javax.baja): only what the bridge and the station stand-in call.
 */
package javax.baja.collection;

/** A table of rows that a cursor walks. */
public interface BITable<T>
{
    /** A new cursor before the first row. */
    TableCursor<T> cursor();
}
