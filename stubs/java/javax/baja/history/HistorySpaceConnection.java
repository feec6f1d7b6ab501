/*
 * Stand-in for the Niagara API (javax.baja): only what the bridge and the station stand-in call.
 */
package javax.baja.history;

import java.util.ArrayList;
import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BAbsTime;

/** A read connection to the history database. */
public final class HistorySpaceConnection implements AutoCloseable
{
    private final BHistoryDatabase database;

    HistorySpaceConnection(final BHistoryDatabase database)
    {
        this.database = database;
    }

    public boolean exists(final BHistoryId id)
    {
        return database.histories.containsKey(id);
    }

    public BIHistory getHistory(final BHistoryId id)
    {
        return database.histories.get(id);
    }

    /** The records of {@code history} stamped from {@code from} to {@code to}, both inclusive; a NULL bound is open. */
    public BITable<BHistoryRecord> timeQuery(final BIHistory history, final BAbsTime from, final BAbsTime to)
    {
        final List<BHistoryRecord> rows = new ArrayList<>();
        synchronized (history)
        {
            for (final BHistoryRecord r : history.records)
            {
                final long t = r.getTimestamp().getMillis();
                if ((from.isNull() || t >= from.getMillis()) && (to.isNull() || t <= to.getMillis()))
                {
                    rows.add(r);
                }
            }
        }
        return () -> new TableCursor<BHistoryRecord>()
        {
            private int row = -1;

            @Override
            public boolean next()
            {
                return ++row < rows.size();
            }

            @Override
            public BHistoryRecord get()
            {
                return rows.get(row);
            }

            @Override
            public void close()
            {
            }
        };
    }

    @Override
    public void close()
    {
    }
}
