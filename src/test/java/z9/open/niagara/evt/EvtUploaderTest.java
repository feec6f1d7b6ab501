/*
 * Checks that door events are handed out once per session and replayed until marked sent.
 */
package z9.open.niagara.evt;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z9.spcore.proto.SpCoreProto.EvtControl;
import z9.spcore.proto.SpCoreProto.EvtFlowControl;
import z9.spcore.proto.SpCoreProtoData.Evt;
import z9.spcore.proto.SpCoreProtoEnums.EvtCode;

public class EvtUploaderTest
{
   @Test
   public void eventsNotMarkedSentAreReplayedInTheNextSession()
   {
      EvtUploader uploader = new EvtUploader();
      Evt first = uploader.reportDoorEvent(101, "Front Door", EvtCode.EvtCode_MOMENTARY_UNLOCK, 1000);
      Evt second = uploader.reportDoorEvent(102, "Back Door", EvtCode.EvtCode_MOMENTARY_UNLOCK, 2000);
      uploader.onControl(EvtControl.newBuilder().setEvtFlowControl(EvtFlowControl.EvtFlowControl_START_CONTINUOUS).build());
      assertTrue(uploader.isFlowStarted());
      // Events reported before START are held and then handed out together, in report order.
      assertEquals(asList(first, second), uploader.drainPending());
      uploader.markSent(first);
      // Both events were already handed out this session, so neither is given again, sent or not.
      assertTrue(uploader.drainPending().isEmpty());
      uploader.resetSession();
      assertFalse(uploader.isFlowStarted());
      // A new session stops the flow and replays only the event not marked sent.
      assertEquals(asList(second), uploader.drainPending());
      uploader.onControl(EvtControl.newBuilder().setEvtFlowControl(EvtFlowControl.EvtFlowControl_STOP_CONTINUOUS).build());
      // STOP leaves the flow off.
      assertFalse(uploader.isFlowStarted());
   }
}
