/*
 * Tracks, per point key, a cursor of the newest delivered sample time and how many samples at that
 * exact time were delivered. The expected cycle is: queryFromMillis gives the read start, the
 * caller reads the history in ascending time order, newRecords filters out what was already
 * delivered, and after delivery advance moves the cursor. baselinePast marks existing history as
 * delivered without delivering it, forget drops a cursor, and isFresh reports whether one exists.
 * serialize and parse persist the cursors as tab-separated lines under a "v1" header, and every
 * instance method synchronizes on the watermark.
 */
package z9.open.niagara.evt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Change-of-value history watermark: tracks, per point key, the newest sample already delivered, so that
 * re-reads of a history don't deliver the same records twice.
 */
public final class CovHistoryWatermark
{
   /**
    * A per-point cursor: the timestamp of the newest delivered sample, plus how many delivered samples share
    * that timestamp, so that same-instant records are not delivered again on a later read.
    */
   private static final class Cursor
   {
      final long lastTimeMillis;
      /**
       * Needed because a read starting at lastTimeMillis returns the at-that-time records again;
       * the count says how many of them to skip.
       */
      final int countAtLastTime;
      Cursor(long lastTimeMillis, int countAtLastTime)
      {
         this.lastTimeMillis = lastTimeMillis;
         this.countAtLastTime = countAtLastTime;
      }
   }

   private static final String HEADER = "v1";

   /**
    * Insertion-ordered, so serialize writes keys in the order they first got a cursor.
    */
   private final Map<String, Cursor> byKey = new LinkedHashMap<>();

   /** True iff {@code key} has no cursor yet. */
   public synchronized boolean isFresh(String key)
   {
      return !byKey.containsKey(key);
   }

   /**
    * The from-time for reading this point's history — the newest delivered timestamp, or {@code Long.MIN_VALUE}
    * when nothing has been delivered yet.
    */
   public synchronized long queryFromMillis(String key)
   {
      Cursor c = byKey.get(key);
      // The from-time is the cursor time itself, not one past it, so a read includes the boundary
      // records that newRecords later skips by count.
      return c == null ? Long.MIN_VALUE : c.lastTimeMillis;
   }

   /**
    * From a read, the records not yet delivered: strictly newer than the cursor, plus any at the cursor
    * timestamp beyond the count already delivered there. Input is expected timestamp-ascending.
    */
   public synchronized List<CovRecordDef> newRecords(String key, List<CovRecordDef> orderedByTimeAsc)
   {
      Cursor c = byKey.get(key);
      // With no cursor, lastTime is the smallest long and countAtLast is 0, so every record passes
      // the filter, including one stamped exactly Long.MIN_VALUE.
      long lastTime = c == null ? Long.MIN_VALUE : c.lastTimeMillis;
      int countAtLast = c == null ? 0 : c.countAtLastTime;
      List<CovRecordDef> out = new ArrayList<>();
      int seenAtWatermark = 0;        // records at the watermark tick consumed so far in this read
      for (CovRecordDef r : orderedByTimeAsc)
      {
         long t = r.getTimeMillis();
         if (t < lastTime)
         {
            continue;                 // already delivered (older than the watermark)
         }
         // The counter is only incremented for records exactly at lastTime, because &&
         // short-circuits. Example: for cursor (1000, 2) and read times 900, 1000, 1000, 1000,
         // 1100, the record at 900 and the first two at 1000 are skipped, and the third 1000 and
         // the 1100 are returned.
         if (t == lastTime && ++seenAtWatermark <= countAtLast)
         {
            continue;                 // an at-watermark record we already delivered
         }
         out.add(r);
      }
      return out;
   }

   /**
    * Advance the cursor past these newly-delivered records — the newest timestamp, and the count of them
    * at that timestamp. No-op on a null or empty delivery.
    */
   public synchronized void advance(String key, List<CovRecordDef> delivered)
   {
      if (delivered == null || delivered.isEmpty())
      {
         return;
      }
      // Relies on ascending order: if the list is not sorted, the cursor lands on whatever time
      // happens to be last.
      long newLast = delivered.get(delivered.size() - 1).getTimeMillis();   // timestamp-ascending → newest last
      int count = 0;
      for (CovRecordDef r : delivered)
      {
         if (r.getTimeMillis() == newLast)
         {
            ++count;
         }
      }
      Cursor c = byKey.get(key);
      // Example: for cursor (1000, 2), delivering [1000] gives (1000, 3); delivering [1000, 1100]
      // gives (1100, 1), because only the records at the new newest time are counted.
      if (c != null && newLast == c.lastTimeMillis)
      {
         count += c.countAtLastTime;        // same tick: the already-seen at-watermark records roll in
      }
      byKey.put(key, new Cursor(newLast, count));
   }

   /**
    * Baseline a point: treat the given records as already delivered. With no records, the point gets an
    * empty cursor so it is no longer fresh.
    */
   public synchronized void baselinePast(String key, List<CovRecordDef> orderedByTimeAsc)
   {
      if (orderedByTimeAsc == null || orderedByTimeAsc.isEmpty())
      {
         // This cursor makes newRecords return everything on the next read, but isFresh now
         // reports false.
         byKey.put(key, new Cursor(Long.MIN_VALUE, 0));
         return;
      }
      // Baselining with records goes through advance, so it merges with any cursor already at the
      // same time.
      advance(key, orderedByTimeAsc);
   }

   /** Forget a point: drop its cursor so it becomes fresh again. */
   public synchronized void forget(String key)
   {
      byKey.remove(key);
   }


   /** Serialize to a watermark String. */
   public synchronized String serialize()
   {
      StringBuilder sb = new StringBuilder(HEADER);
      for (Map.Entry<String, Cursor> e : byKey.entrySet())
      {
         Cursor c = e.getValue();
         // Line layout is time, count, key, with the key last so tabs inside it survive parse's
         // split limit.
         sb.append('\n').append(c.lastTimeMillis).append('\t').append(c.countAtLastTime)
            .append('\t').append(e.getKey());
      }
      return sb.toString();
   }

   /** Parse a watermark String; unreadable/empty input yields a fresh watermark (all points fresh). */
   public static CovHistoryWatermark parse(String s)
   {
      CovHistoryWatermark wm = new CovHistoryWatermark();
      if (s == null || s.length() == 0)
      {
         return wm;
      }
      String[] lines = s.split("\n");
      for (int i = 0; i < lines.length; ++i)
      {
         String line = lines[i];
         if (line.length() == 0 || line.equals(HEADER))
         {
            continue;
         }
         // A limit of 3 keeps tabs inside the key; lines with fewer than three fields are dropped.
         String[] f = line.split("\t", 3);
         if (f.length < 3)
         {
            continue;
         }
         try
         {
            long millis = Long.parseLong(f[0]);
            int count = Integer.parseInt(f[1]);
            // If a key appears on more than one line, the later line wins.
            wm.byKey.put(f[2], new Cursor(millis, count));
         }
         catch (NumberFormatException bad)
         {
            // skip a malformed line rather than poisoning the whole watermark
         }
      }
      return wm;
   }
}
