/*
 * Numbers door events as they are reported and keeps each until it is marked sent. drainPending
 * hands out the events not yet handed out in this session; resetSession starts a new session, so
 * events handed out but never marked sent are handed out again. onControl starts or stops the
 * continuous flow, the same way the device-state flow is controlled.
 */
package z9.open.niagara.evt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import z9.spcore.proto.SpCoreProto;
import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoElements;
import z9.spcore.proto.SpCoreProtoEnums;

public final class EvtUploader
{
   private static final Logger log = LoggerFactory.getLogger(EvtUploader.class);

   /** Event unids run on across sessions, so a replayed event keeps its unid. */
   private int evtUnidSeq = 1;

   /** Every event not yet marked sent, by unid, in report order. */
   private final Map<Integer, SpCoreProtoData.Evt> unsent = new LinkedHashMap<>();

   /** The unsent events already handed out by drainPending in this session. */
   private final Set<Integer> handedOut = new LinkedHashSet<>();

   private boolean flowStarted;

   /** Starts a new session: the flow stops and every unsent event is pending again. */
   public synchronized void resetSession()
   {
      handedOut.clear();
      flowStarted = false;
   }

   /** Queues a door event and returns it. */
   public synchronized SpCoreProtoData.Evt reportDoorEvent(int devUnid, String doorName, SpCoreProtoEnums.EvtCode code, long nowMillis)
   {
      SpCoreProtoData.Evt evt = SpCoreProtoData.Evt.newBuilder().setUnid(evtUnidSeq++).setEvtCode(code).setDevUnid(devUnid)
         .setDevName(doorName).setTime(SpCoreProtoElements.DateTimeData.newBuilder().setMillis(nowMillis)).build();
      unsent.put(evt.getUnid(), evt);
      return evt;
   }

   public synchronized boolean isFlowStarted()
   {
      return flowStarted;
   }

   public synchronized void onControl(SpCoreProto.EvtControl ctrl)
   {
      if (ctrl.getEvtFlowControlPresenceCase() == SpCoreProto.EvtControl.EvtFlowControlPresenceCase.EVTFLOWCONTROL)
      {
         flowStarted = ctrl.getEvtFlowControl() != SpCoreProto.EvtFlowControl.EvtFlowControl_STOP_CONTINUOUS;
      }
      log.info("EVT_CONTROL: flowStarted={} unsent={}", flowStarted, unsent.size());
   }

   /** The pending events, in report order; each is handed out once per session. */
   public synchronized List<SpCoreProtoData.Evt> drainPending()
   {
      List<SpCoreProtoData.Evt> drained = new ArrayList<>();
      for (SpCoreProtoData.Evt evt : unsent.values())
      {
         if (handedOut.add(evt.getUnid()))
         {
            drained.add(evt);
         }
      }
      return drained;
   }

   /** Forgets a sent event for good. */
   public synchronized void markSent(SpCoreProtoData.Evt evt)
   {
      unsent.remove(evt.getUnid());
      handedOut.remove(evt.getUnid());
   }
}
