/*
 * Keeps, per alarming point key, the alarm time, normal time and transition count already handled,
 * and decides from fresh readings which missed onset or clear transitions to back-fill. The
 * expected sequence is: evaluate the current readings, inject what the returned Backfill says,
 * then call advance to record them. serialize and parse persist the map as text, with a "v1"
 * header line followed by one tab-separated line per key. Instance methods synchronize on the
 * watermark, so evaluate and advance on one instance do not interleave.
 */
package z9.open.niagara.evt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AlarmTimeWatermark
{
   /**
    * A watermark entry: the latest alarm time, normal time and transition count already handled for one
    * alarming point.
    */
   private static final class Mark
   {
      final long alarmMillis;
      final long normalMillis;
      /**
       * Stored and round-tripped by serialize and parse; evaluate bases its decisions on the two
       * times alone.
       */
      final int count;
      Mark(long alarmMillis, long normalMillis, int count)
      {
         this.alarmMillis = alarmMillis;
         this.normalMillis = normalMillis;
         this.count = count;
      }
   }

   /** What new alarm/normal times imply for the point's live state. See {@link #evaluate}. */
   public static final class Backfill
   {
      /**
       * A shared instance with both flags false, so isNothing() is true; returned whenever there
       * is nothing to inject.
       */
      public static final Backfill NONE = new Backfill(false, 0, false, 0, false);

      public final boolean onset;
      public final long onsetMillis;
      public final boolean clear;
      public final long clearMillis;
      /**
       * Set only in the clear-only case, where no onset is injected ahead of the clear.
       */
      public final boolean seedBeforeClear;

      Backfill(boolean onset, long onsetMillis, boolean clear, long clearMillis, boolean seedBeforeClear)
      {
         this.onset = onset;
         this.onsetMillis = onsetMillis;
         this.clear = clear;
         this.clearMillis = clearMillis;
         this.seedBeforeClear = seedBeforeClear;
      }

      /** True iff there's nothing to inject. */
      public boolean isNothing() { return !onset && !clear; }
   }

   /**
    * The smallest long, so it sorts below every real time and a point with no normal time can
    * never look newer than the watermark.
    */
   public static final long NONE_MILLIS = Long.MIN_VALUE;

   private static final String HEADER = "v1";

   /**
    * Insertion order is kept, and re-putting an existing key keeps its place, so serialize writes
    * points in the order they were first recorded.
    */
   private final Map<String, Mark> byKey = new LinkedHashMap<>();

   /**
    * Decide what to back-fill for a point, comparing its alarm/normal times against the watermark and
    * taking the point's current live state into account.
    *
    * @param key                the point's key
    * @param alarmMillis        the point's latest alarm time
    * @param normalMillis       the point's latest return-to-normal time, or {@link #NONE_MILLIS}
    * @param count              the point's transition count
    * @param currentlyOffnormal whether the point is currently off-normal
    * @return what to inject - onset and/or clear
    */
   public synchronized Backfill evaluate(String key, long alarmMillis, long normalMillis, int count, boolean currentlyOffnormal)
   {
      Mark wm = byKey.get(key);
      if (wm == null)
      {
         // No watermark for this point yet: nothing to back-fill.
         return Backfill.NONE;
      }
      // Strictly greater: a time equal to the watermark counts as already handled.
      boolean newOnset = alarmMillis > wm.alarmMillis;
      boolean newClear = normalMillis > wm.normalMillis && normalMillis != NONE_MILLIS;
      if (newOnset)
      {
         if (currentlyOffnormal)
         {
            // Still alarmed: back-fill the onset only.
            return new Backfill(true, alarmMillis, false, 0L, false);
         }
         // Alarmed and cleared inside the gap: onset plus clear, the clear never stamped before the onset.
         long clearAt = normalMillis >= alarmMillis ? normalMillis : alarmMillis;
         return new Backfill(true, alarmMillis, true, clearAt, false);
      }
      // When the point is off-normal and only the normal time is newer, this check fails and NONE
      // is returned.
      if (newClear && !currentlyOffnormal)
      {
         // Missed clear only: back-fill the clear, seeding the state first.
         return new Backfill(false, 0L, true, normalMillis, true);
      }
      // Nothing new since the watermark.
      return Backfill.NONE;
   }

   /**
    * Record that the point has been handled through {@code alarmMillis} / {@code normalMillis} with
    * {@code count} transitions.
    */
   public synchronized void advance(String key, long alarmMillis, long normalMillis, int count)      
   {
      // Overwrites without comparing against the stored mark, so passing older times moves the
      // watermark backwards.
      byKey.put(key, new Mark(alarmMillis, normalMillis, count));
   }

   /** Serialize to a watermark String. */
   public synchronized String serialize()
   {
      StringBuilder sb = new StringBuilder(HEADER);
      for (Map.Entry<String, Mark> e : byKey.entrySet())
      {
         Mark m = e.getValue();
         // Line layout is alarm, normal, count, key; the key goes last so a tab inside it survives
         // parse's split limit, but a newline in a key would split the line.
         sb.append('\n').append(m.alarmMillis).append('\t').append(m.normalMillis)
            .append('\t').append(m.count).append('\t').append(e.getKey());
      }
      return sb.toString();
   }

   /** Parse a watermark String; unreadable / empty input yields a fresh (empty) watermark. */
   public static AlarmTimeWatermark parse(String s)
   {
      AlarmTimeWatermark wm = new AlarmTimeWatermark();
      if (s == null || s.length() == 0)
      {
         return wm;
      }
      String[] lines = s.split("\n");
      for (int i = 0; i < lines.length; ++i)
      {
         String line = lines[i];
         // The header is skipped rather than checked, so text without it still parses line by
         // line.
         if (line.length() == 0 || line.equals(HEADER))
         {
            continue; 
         }
         // A limit of 4 leaves any tabs after the third separator inside the key; lines with fewer
         // than four fields are dropped.
         String[] f = line.split("\t", 4);
         if (f.length < 4)
         {
            continue;
         }
         try
         {
            long alarm = Long.parseLong(f[0]);
            long normal = Long.parseLong(f[1]);
            int count = Integer.parseInt(f[2]);
            // If a key appears on more than one line, the later line wins.
            wm.byKey.put(f[3], new Mark(alarm, normal, count));
         }
         catch (NumberFormatException bad)
         {
            // skip malformed line
         }
      }
      return wm;
   }

}
