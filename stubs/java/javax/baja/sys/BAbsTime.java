/*
 * Stand-in for the Niagara API (javax.baja): only what the bridge and the station stand-in call.
 */
package javax.baja.sys;

/** An absolute time in epoch millis; {@link #NULL} is no time, an open bound in a time query. */
public final class BAbsTime
{
    public static final BAbsTime NULL = new BAbsTime(0);

    private final long millis;

    private BAbsTime(final long millis)
    {
        this.millis = millis;
    }

    public static BAbsTime make(final long millis)
    {
        return new BAbsTime(millis);
    }

    public long getMillis()
    {
        return millis;
    }

    public boolean isNull()
    {
        return this == NULL;
    }
}
