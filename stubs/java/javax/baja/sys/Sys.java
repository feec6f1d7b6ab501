/*
 * Stand-in for the Niagara API (javax.baja): only what the bridge and the station stand-in call.
 */
package javax.baja.sys;

/** The process-wide view of the running station. */
public final class Sys
{
    private static volatile BStation station;

    private Sys()
    {
    }

    /** The running station, or null before one started. */
    public static BStation getStation()
    {
        return station;
    }

    /** Makes {@code s} the running station. */
    public static void setStation(final BStation s)
    {
        station = s;
    }

    /** The running station's service of this type, or null. */
    public static Object getService(final Type type)
    {
        final BStation s = station;
        return s == null ? null : s.getService(type);
    }
}
