/*
 * Stand-in for the Niagara API (javax.baja): only what the bridge and the station stand-in call.
 */
package javax.baja.history;

import javax.baja.sys.BAbsTime;

/** One time-stamped history record. */
public abstract class BHistoryRecord
{
    private final BAbsTime timestamp;

    protected BHistoryRecord(final BAbsTime timestamp)
    {
        this.timestamp = timestamp;
    }

    public BAbsTime getTimestamp()
    {
        return timestamp;
    }
}
