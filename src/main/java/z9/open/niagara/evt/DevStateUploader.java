/*
 * Builds device-state records for doors and subcontrollers, drops any whose state, ignoring
 * hardware times, matches what was last recorded, and queues changed devices for upload. The
 * report methods go through coalesce, which numbers the record, stores it as that device's latest,
 * and marks the device dirty. drainPending returns the latest record of each dirty device and
 * empties the queue. onControl starts or stops the continuous flow; starting from stopped, or
 * calling markFullSnapshotDirty, re-queues every known device. resetSession restarts numbering and
 * re-baselines but keeps latest records and the sent total.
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

public final class DevStateUploader
{
   private static final Logger log = LoggerFactory.getLogger(DevStateUploader.class);

   /**
    * Starts at 1 and is consumed only by records coalesce actually emits, so suppressed reports
    * leave no gaps in the numbering.
    */
   private int recordUnidSeq = 1;

   /**
    * Holds one record per device; each newer emitted record replaces the previous one.
    */
   private final Map<Integer, SpCoreProtoData.DevStateRecord> latest = new LinkedHashMap<>();

   /**
    * The semantic state of each devUnid last recorded, so a re-emission with an unchanged state is coalesced. The
    * hardware times are stripped before comparing.
    */
   private final Map<Integer, SpCoreProtoData.DevState> lastSemantic = new LinkedHashMap<>();

   /**
    * A set, so a device that changes several times between drains is sent once, carrying its
    * newest record, in first-queued order.
    */
   private final Set<Integer> dirty = new LinkedHashSet<>();

   /** True once the connector has started the continuous flow. */
   private boolean flowStarted;

   /**
    * Counts records returned by drainPending; resetSession leaves it untouched.
    */
   private int totalSent;

   public synchronized void resetSession()
   {
      recordUnidSeq = 1;
      dirty.clear();
      // With the baseline gone, the next report for every device emits a record even if its state
      // is unchanged.
      lastSemantic.clear();        // new session → re-baseline
      flowStarted = false;
   }

   /** Convenience overload with door mode and tamper left unset. */
   public synchronized SpCoreProtoData.DevStateRecord reportDoorStatus(int doorLocalUnid, DoorSnapshot snap, long nowMillis)
   {
      return reportDoorStatus(doorLocalUnid, snap, null, null, nowMillis);
   }

   /**
    * Build + coalesce a door record. A {@code null} or unknown snapshot emits nothing; unlocked/open facets are
    * emitted only when read. {@code doorMode} and {@code doorTamper} ride on the PRIMARY facet, merged with the
    * {@code online} comm state when present. Returns the record when its state changed, else null.
    */
   public synchronized SpCoreProtoData.DevStateRecord reportDoorStatus(
      int doorLocalUnid, DoorSnapshot snap, SpCoreProtoData.DoorMode doorMode, SpCoreProtoEnums.TamperState doorTamper, long nowMillis)
   {
      // Returns before building anything, so no sequence number is used and nothing is queued when
      // snap is null or snap.isKnown() is false.
      if (snap == null || !snap.isKnown())
      {
         return null;
      }
      SpCoreProtoData.DevState.Builder state = SpCoreProtoData.DevState.newBuilder();
      // A PRIMARY entry appears only if at least one of online, doorMode or doorTamper is
      // supplied; otherwise the state has no PRIMARY facet at all.
      if (snap.online != null || doorMode != null || doorTamper != null)
      {
         // PRIMARY facet: commState + doorMode + tamperState, whichever are supplied.
         SpCoreProtoData.DevAspectState.Builder primary = (snap.online != null) ? comm(snap.online.booleanValue())
            : SpCoreProtoData.DevAspectState.newBuilder();
         if (doorMode != null)
         {
            primary.setDoorMode(doorMode);
         }
         if (doorTamper != null)
         {
            primary.setTamperState(doorTamper);
         }
         state.addDevAspectStates(aspect(SpCoreProtoEnums.DevAspect.DevAspect_PRIMARY, primary, nowMillis));
      }
      if (snap.unlocked != null)
      {
         state.addDevAspectStates(aspect(SpCoreProtoEnums.DevAspect.DevAspect_DOOR_UNLOCKED, activity(snap.unlocked.booleanValue()), nowMillis));
      }
      if (snap.open != null)
      {
         state.addDevAspectStates(aspect(SpCoreProtoEnums.DevAspect.DevAspect_DOOR_OPEN, activity(snap.open.booleanValue()), nowMillis));
      }
      // Forced and held are always added, unlike the optional facets above.
      state.addDevAspectStates(aspect(SpCoreProtoEnums.DevAspect.DevAspect_DOOR_FORCED, security(snap.forced), nowMillis));
      state.addDevAspectStates(aspect(SpCoreProtoEnums.DevAspect.DevAspect_DOOR_HELD, security(snap.held), nowMillis));
      // Entries are always added in the same order, so two builds of the same state compare equal
      // in coalesce.
      return coalesce(doorLocalUnid, state.build());
   }

   /** Record a subcontroller: its only facet is the PRIMARY comm state (online/offline). */
   public synchronized SpCoreProtoData.DevStateRecord reportSubcontrollerStatus(int subLocalUnid, Boolean online, long nowMillis)
   {
      // An unknown online value emits nothing and leaves the stored baseline unchanged.
      if (online == null)
      {
         return null;
      }
      SpCoreProtoData.DevState.Builder state = SpCoreProtoData.DevState.newBuilder();
      state.addDevAspectStates(aspect(SpCoreProtoEnums.DevAspect.DevAspect_PRIMARY, comm(online.booleanValue()), nowMillis));
      return coalesce(subLocalUnid, state.build());
   }

   private SpCoreProtoData.DevStateRecord coalesce(int devUnid, SpCoreProtoData.DevState state)
   {
      Integer key = Integer.valueOf(devUnid);
      // On a device's first report lastSemantic has no entry, so the comparison fails and a record
      // is always emitted.
      SpCoreProtoData.DevState semantic = stripHwTimes(state);
      if (semantic.equals(lastSemantic.get(key)))
      {
         return null; // State unchanged → suppress
      }
      lastSemantic.put(key, semantic);
      SpCoreProtoData.DevStateRecord record =
         SpCoreProtoData.DevStateRecord.newBuilder().setUnid(recordUnidSeq++).setDevUnid(devUnid).setDevState(state).build();
      latest.put(key, record);
      dirty.add(key);
      return record;
   }

   private static SpCoreProtoData.DevState stripHwTimes(SpCoreProtoData.DevState state)
   {
      SpCoreProtoData.DevState.Builder b = SpCoreProtoData.DevState.newBuilder();
      for (SpCoreProtoData.DevState.DevAspect_DevAspectState_Entry e : state.getDevAspectStatesList())
      {
         // Clears hwTime on each facet value and copies everything else, including entry order.
         b.addDevAspectStates(e.toBuilder().setValue(e.getValue().toBuilder().clearHwTime().build()).build());
      }
      return b.build();
   }

   private static SpCoreProtoData.DevState.DevAspect_DevAspectState_Entry aspect(
      SpCoreProtoEnums.DevAspect devAspect, SpCoreProtoData.DevAspectState.Builder value, long nowMillis)
   {
      // Mutates the builder it is given, stamping the facet key and the hardware time from
      // nowMillis.
      value.setDevAspect(devAspect).setHwTime(SpCoreProtoElements.DateTimeData.newBuilder().setMillis(nowMillis));
      return SpCoreProtoData.DevState.DevAspect_DevAspectState_Entry.newBuilder().setKey(devAspect).setValue(value).build();
   }

   private static SpCoreProtoData.DevAspectState.Builder comm(boolean online)
   {
      return SpCoreProtoData.DevAspectState.newBuilder().setCommState(
         online ? SpCoreProtoEnums.CommState.CommState_ONLINE : SpCoreProtoEnums.CommState.CommState_OFFLINE);
   }

   private static SpCoreProtoData.DevAspectState.Builder activity(boolean active)
   {
      return SpCoreProtoData.DevAspectState.newBuilder().setActivityState(
         active ? SpCoreProtoEnums.ActivityState.ActivityState_ACTIVE : SpCoreProtoEnums.ActivityState.ActivityState_INACTIVE);
   }

   private static SpCoreProtoData.DevAspectState.Builder security(boolean alarm)
   {
      return SpCoreProtoData.DevAspectState.newBuilder().setSecurityState(
         alarm ? SpCoreProtoEnums.SecurityState.SecurityState_ALARM : SpCoreProtoEnums.SecurityState.SecurityState_SECURE);
   }

   public synchronized boolean isFlowStarted()
   {
      return flowStarted;
   }

   public synchronized void onControl(SpCoreProto.DevStateRecordControl ctrl)
   {
      if (ctrl.getDevStateRecordFlowControlPresenceCase()
         == SpCoreProto.DevStateRecordControl.DevStateRecordFlowControlPresenceCase.DEVSTATERECORDFLOWCONTROL)
      {
         SpCoreProto.DevStateRecordFlowControl fc = ctrl.getDevStateRecordFlowControl();
         // Any flow-control value other than STOP_CONTINUOUS starts the flow.
         if (fc == SpCoreProto.DevStateRecordFlowControl.DevStateRecordFlowControl_STOP_CONTINUOUS)
         {
            flowStarted = false;
         }
         else
         {
            if (!flowStarted)
            {
               // Only a stopped-to-started transition re-queues every known device as a full
               // snapshot; a repeated start while already started queues nothing extra.
               dirty.addAll(latest.keySet());
            }
            flowStarted = true;
         }
      }
      // Logged on every control message, including ones that carry no flow control.
      log.info("DEV_STATE_RECORD_CONTROL: flowStarted={} known={} dirty={}", flowStarted, latest.size(), dirty.size());
   }

   public synchronized int markFullSnapshotDirty()
   {
      dirty.addAll(latest.keySet());
      // Returns the number of known devices, not how many were newly marked dirty.
      return latest.size();
   }

   public synchronized List<SpCoreProtoData.DevStateRecord> drainPending()
   {
      List<SpCoreProtoData.DevStateRecord> drained = new ArrayList<>();
      // drainPending does not check flowStarted; it drains whatever is queued.
      for (Integer devUnid : dirty)
      {
         SpCoreProtoData.DevStateRecord r = latest.get(devUnid);
         if (r != null)
         {
            drained.add(r);
         }
      }
      // Drained records stay in latest, so a later full snapshot can resend them.
      dirty.clear();
      totalSent += drained.size();
      return drained;
   }

   public synchronized int totalSent()
   {
      return totalSent;
   }
}
