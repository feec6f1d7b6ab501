/*
 * Stand-in for the Niagara API (javax.baja): only what the bridge and the station stand-in call.
 */
package javax.baja.history;

import javax.baja.sys.BAbsTime;

/** A boolean sample of a point's history. */
public final class BBooleanTrendRecord extends BHistoryRecord
{
    private final boolean value;

    public BBooleanTrendRecord(final BAbsTime timestamp, final boolean value)
    {
        super(timestamp);
        this.value = value;
    }

    public boolean getValue()
    {
        return value;
    }
}
