/*
 * Checks the device-state coalescing, the dirty queue and the flow control.
 */
package z9.open.niagara.evt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import z9.spcore.proto.SpCoreProto.DevStateRecordControl;
import z9.spcore.proto.SpCoreProto.DevStateRecordFlowControl;
import z9.spcore.proto.SpCoreProtoData.DevStateRecord;

public class DevStateUploaderTest
{
   /**
    * JUnit makes a new test instance per method, so each test starts with a fresh uploader.
    */
   private final DevStateUploader uploader = new DevStateUploader();

   private static DevStateRecordControl control(DevStateRecordFlowControl fc)
   {
      return DevStateRecordControl.newBuilder().setDevStateRecordFlowControl(fc).build();
   }

   @Test
   public void unchangedStateIsCoalescedAndEachDirtyDoorDrainsOnceWithItsNewestRecord()
   {
      DoorSnapshot closed = new DoorSnapshot(true, false, null, false, false);
      assertNotNull(uploader.reportDoorStatus(101, closed, 1000));
      // only the hardware time differs
      assertNull(uploader.reportDoorStatus(101, closed, 2000));
      // The record's unid is a running record number, not the door's: the first record was 1 and
      // this change gives 2.
      assertEquals(2, uploader.reportDoorStatus(101, new DoorSnapshot(true, true, null, false, false), 3000).getUnid());
      // Neither this door report nor the subcontroller report with a null status yields a record,
      // and neither is queued.
      assertNull(uploader.reportDoorStatus(102, new DoorSnapshot(null, null, null, true, false), 3000));
      assertNull(uploader.reportSubcontrollerStatus(201, null, 3000));
      List<DevStateRecord> drained = uploader.drainPending();
      // Door 101 was dirtied twice but drains once, carrying only its newest record, unid 2.
      assertEquals(1, drained.size());
      assertEquals(2, drained.get(0).getUnid());
      // primary, unlocked, forced and held: the unread open facet is left out
      assertEquals(4, drained.get(0).getDevState().getDevAspectStatesCount());
      // Draining empties the queue.
      assertTrue(uploader.drainPending().isEmpty());
   }

   @Test
   public void startingTheFlowQueuesAFullSnapshotAndANewSessionRebaselines()
   {
      DoorSnapshot closed = new DoorSnapshot(true, false, false, false, false);
      uploader.reportDoorStatus(101, closed, 1000);
      uploader.reportSubcontrollerStatus(201, true, 1000);
      // Emptied first so that only what START queues is counted.
      uploader.drainPending();
      uploader.onControl(control(DevStateRecordFlowControl.DevStateRecordFlowControl_START_CONTINUOUS));
      // START queues a full snapshot of both known devices, door 101 and subcontroller 201.
      assertEquals(2, uploader.drainPending().size());
      uploader.onControl(control(DevStateRecordFlowControl.DevStateRecordFlowControl_START_CONTINUOUS));
      // A second START while the flow is already running queues nothing more.
      assertTrue(uploader.drainPending().isEmpty());
      uploader.onControl(control(DevStateRecordFlowControl.DevStateRecordFlowControl_STOP_CONTINUOUS));
      assertFalse(uploader.isFlowStarted());
      uploader.resetSession();
      // A new session restarts record numbering at 1 and forgets the last state, so the same
      // snapshot yields a record again.
      assertEquals(1, uploader.reportDoorStatus(101, closed, 1000).getUnid());
      // Returns how many devices it marked dirty, here both.
      assertEquals(2, uploader.markFullSnapshotDirty());
      assertEquals(2, uploader.drainPending().size());
   }
}
