/*
 * Reads the boolean change-of-value records of one history from a start time onward and returns
 * them as timestamp/value pairs. readSince finds the history service and opens a connection
 * through openConnection. It then runs a time query and walks the cursor, closing the cursor and
 * then the connection in nested finally blocks. Any failure is logged, and the records gathered so
 * far are returned.
 */
package z9.open.niagara.evt;

import java.util.ArrayList;
import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.history.BBooleanTrendRecord;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a point's COV history and returns its boolean trend records —
 * timestamp + boolean value — in the order the history table yields them.
 *
 * <p>Defensive on purpose: rather than compile-bind
 * {@code BHistoryService.getDatabase()}, it reaches the database connection
 * reflectively, and catches {@link Throwable} around the entire read, returning
 * whatever it managed to read. A missing/empty/unreadable history just yields
 * an empty list.
 */
public final class DoorCovHistoryReader {

    private static final Logger log =
            LoggerFactory.getLogger(DoorCovHistoryReader.class);

    public List<CovRecordDef> readSince(BHistoryId id, long fromMillis) {
        List<CovRecordDef> out = new ArrayList<CovRecordDef>();
        if (id == null) return out;
        BHistoryService hs =
                (BHistoryService) Sys.getService(BHistoryService.TYPE);
        if (hs == null || Sys.getStation() == null) {
            log.warn("history service / station unavailable -- cannot read COV history {}", id);
            return out;
        }
        // This stays null until opened, so the outer finally closes only a connection that was
        // actually obtained.
        HistorySpaceConnection conn = null;
        try {
            conn = openConnection(hs);
            // An unknown history id is not treated as an error: it yields the empty list, and the
            // finally block still closes the connection.
            if (!conn.exists(id)) return out;
            BIHistory hist = conn.getHistory(id);
            // Long.MIN_VALUE is the caller's marker for reading from the beginning; it maps to
            // BAbsTime.NULL, the same value used below as the end bound.
            BAbsTime from = (fromMillis == Long.MIN_VALUE)
                    ? BAbsTime.NULL : BAbsTime.make(fromMillis);
            BITable<BHistoryRecord> table =
                    conn.timeQuery(hist, from, BAbsTime.NULL);
            TableCursor<BHistoryRecord> c = table.cursor();
            try {
                while (c.next()) {
                    BHistoryRecord r = c.get();
                    if (!(r instanceof BBooleanTrendRecord)) continue;
                    out.add(new CovRecordDef(r.getTimestamp().getMillis(),
                            ((BBooleanTrendRecord) r).getValue()));
                }
            } finally {
                // The cursor is closed before the outer finally closes its connection, and a close
                // failure is swallowed so it cannot discard the records already read.
                try { c.close(); } catch (Exception ignore) { /* noop */ }
            }
        } catch (Throwable t) {     // catch absent API / any runtime error
            // Catching Throwable also covers reflection and linkage failures from openConnection,
            // while out keeps everything added before the failure.
            log.warn("error reading COV history {} (returning {} record(s) read so far)", id, out.size(), t);
        } finally {
            if (conn != null) {
                try { conn.close(); } catch (Exception ignore) { /* noop */ }
            }
        }
        return out;
    }

    /** {@code BHistoryService.getDatabase().getConnection(null)} via reflection. */
    private static HistorySpaceConnection openConnection(BHistoryService hs)
            throws Exception {
        Object db = BHistoryService.class.getMethod("getDatabase").invoke(hs);
        // The null Context is wrapped in a one-element array so invoke passes a single null
        // argument rather than treating null as an empty argument list.
        return (HistorySpaceConnection) db.getClass()
                .getMethod("getConnection", Context.class)
                .invoke(db, new Object[] { null });
    }
}
