/*
 * Stand-in for the Niagara API (javax.baja): only what the bridge and the station stand-in call.
 */
package javax.baja.history;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.sys.Context;

/** The station's histories, in memory. */
public final class BHistoryDatabase
{
    final Map<BHistoryId, BIHistory> histories = new ConcurrentHashMap<>();

    /** A connection to read the histories through. */
    public HistorySpaceConnection getConnection(final Context context)
    {
        return new HistorySpaceConnection(this);
    }

    /** Appends {@code record} to the history {@code id}, creating the history when it is new. */
    public void append(final BHistoryId id, final BHistoryRecord record)
    {
        final BIHistory history = histories.computeIfAbsent(id, k -> new BIHistory());
        synchronized (history)
        {
            history.records.add(record);
        }
    }
}
