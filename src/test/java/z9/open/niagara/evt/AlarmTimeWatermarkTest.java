/*
 * Checks which missed alarm transitions the watermark back-fills, and its text form.
 */
package z9.open.niagara.evt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AlarmTimeWatermarkTest
{
   private static String describe(AlarmTimeWatermark.Backfill b)
   {
      // Renders only the parts whose flags are set; the onset part keeps a trailing space.
      return (b.onset ? "onset@" + b.onsetMillis + " " : "") + (b.clear ? "clear@" + b.clearMillis : "") + (b.seedBeforeClear ? " seeded" : "");
   }

   @Test
   public void backfillFollowsTheWatermarkAndTheLiveState()
   {
      AlarmTimeWatermark wm = new AlarmTimeWatermark();
      // With no watermark stored for "p" yet, evaluate back-fills nothing.
      assertTrue(wm.evaluate("p", 100, 200, 1, false).isNothing());
      wm.advance("p", 100, 200, 1);
      // A newer onset whose clear time is behind it reports both, with the clear moved up to the
      // onset time 300.
      assertEquals("onset@300 clear@300", describe(wm.evaluate("p", 300, 250, 2, false)));
      // With no clear time and true as the last argument, only the onset is back-filled.
      assertEquals("onset@300 ", describe(wm.evaluate("p", 300, AlarmTimeWatermark.NONE_MILLIS, 2, true)));
      assertEquals("clear@400 seeded", describe(wm.evaluate("p", 100, 400, 2, false)));
      // The same times as the line above with true as the last argument give no clear back-fill.
      assertTrue(wm.evaluate("p", 100, 400, 2, true).isNothing());
      // Values equal to the advanced watermark give nothing to back-fill.
      assertTrue(wm.evaluate("p", 100, 200, 1, false).isNothing());
   }

   @Test
   public void textFormParsesBackSkippingMalformedLines()
   {
      AlarmTimeWatermark wm = new AlarmTimeWatermark();
      // The key holds a tab, so the text form must keep such a key whole.
      wm.advance("door\tforced", 100, AlarmTimeWatermark.NONE_MILLIS, 3);
      String text = wm.serialize();
      // Both added lines are dropped, so the parsed copy serializes back to exactly the original
      // text.
      assertEquals(text, AlarmTimeWatermark.parse(text + "\nx\t1\t2\tkey\nshort").serialize());
      // A null text parses to an empty watermark, whose text is only the "v1" header.
      assertEquals("v1", AlarmTimeWatermark.parse(null).serialize());
   }
}
