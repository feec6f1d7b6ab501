/*
 * Stand-in for the Niagara API (javax.baja): only what the bridge and the station stand-in call.
 */
package javax.baja.history;

/** Identifies one history, as "/device/name". */
public final class BHistoryId
{
    private final String id;

    private BHistoryId(final String id)
    {
        this.id = id;
    }

    public static BHistoryId make(final String id)
    {
        return new BHistoryId(id);
    }

    @Override
    public boolean equals(final Object o)
    {
        return o instanceof BHistoryId && ((BHistoryId) o).id.equals(id);
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    public String toString()
    {
        return id;
    }
}
