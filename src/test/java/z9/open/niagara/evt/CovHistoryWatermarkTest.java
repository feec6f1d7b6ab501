/*
 * Checks the per-point COV cursor: what a re-read delivers, how the cursor moves, and its text form.
 */
package z9.open.niagara.evt;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CovHistoryWatermarkTest
{
   private static List<CovRecordDef> at(long... times)
   {
      List<CovRecordDef> records = new ArrayList<>();
      for (long t : times)
      {
         records.add(new CovRecordDef(t, true));
      }
      return records;
   }

   private static List<Long> times(List<CovRecordDef> records)
   {
      List<Long> times = new ArrayList<>();
      for (CovRecordDef r : records)
      {
         times.add(r.getTimeMillis());
      }
      return times;
   }

   @Test
   public void reReadsDeliverOnlyWhatIsPastTheCursor()
   {
      CovHistoryWatermark wm = new CovHistoryWatermark();
      // The cursor becomes 1000 with a count of 2, the number of records seen at that time.
      wm.advance("p", at(900, 1000, 1000));
      // The query starts at the cursor time itself, because more records at 1000 may still arrive.
      assertEquals(1000, wm.queryFromMillis("p"));
      List<CovRecordDef> fresh = wm.newRecords("p", at(1000, 1000, 1000, 1100));
      // Of the three records at 1000, the first two are already counted, so only the third is
      // delivered, followed by 1100.
      assertEquals(asList(1000L, 1100L), times(fresh));
      wm.advance("p", at(1000));
      // One more record at 1000 raises the count to 3; each line holds time, count and key, after
      // the "v1" header.
      assertEquals("v1\n1000\t3\tp", wm.serialize());
   }

   @Test
   public void baselineForgetAndTheTextForm()
   {
      CovHistoryWatermark wm = new CovHistoryWatermark();
      assertTrue(wm.isFresh("a"));
      // Baselining with no records still stores an entry, whose query start is Long.MIN_VALUE.
      wm.baselinePast("a", at());
      assertFalse(wm.isFresh("a"));
      assertEquals(Long.MIN_VALUE, wm.queryFromMillis("a"));
      wm.forget("a");
      assertTrue(wm.isFresh("a"));
      wm.baselinePast("door\tpos", at(5, 7));
      String text = wm.serialize();
      // The key with a tab survives the round trip, and the two malformed lines are skipped.
      assertEquals(text, CovHistoryWatermark.parse(text + "\nx\t1\tkey\nshort").serialize());
   }
}
