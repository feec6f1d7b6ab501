/*
 * Runs one framed-protobuf session with a daemon over a single socket. run() resets the uploaders,
 * sends this side's identification, then loops: it reads frames, parses each as an SpCoreMessage
 * and hands it to dispatch, which routes by message type to a per-type handler. Every outbound
 * message goes through the synchronized send, which writes one frame and flushes, so the I/O
 * thread and external callers of sendPendingEvts/sendPendingDevStates share one output stream. A
 * collaborator passed as null switches off its message types instead of failing. Four one-shot
 * latches are released from the loop as each phase comes up, and per-door priority stacks for
 * policy assertions live in memory for the life of the object.
 */
package z9.open.niagara.protocol;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import z9.open.niagara.access.DoorInfo;
import z9.open.niagara.cmd.DoorCommander;
import z9.open.niagara.cmd.DoorModeCommand;
import z9.open.niagara.evt.DevStateUploader;
import z9.open.niagara.evt.EvtUploader;
import z9.open.niagara.identification.IdentificationHandler;
import z9.open.niagara.store.ControllerStore;
import z9.open.niagara.sync.DbQueryResponder;
import z9.spcore.proto.SpCoreProto.DbChange;
import z9.spcore.proto.SpCoreProto.DbChangeResp;
import z9.spcore.proto.SpCoreProto.DbQuery;
import z9.spcore.proto.SpCoreProto.DevActionReq;
import z9.spcore.proto.SpCoreProto.DevActionResp;
import z9.spcore.proto.SpCoreProto.DevAspectStatePolicyAssertionReq;
import z9.spcore.proto.SpCoreProto.DevAspectStatePolicyAssertionResp;
import z9.spcore.proto.SpCoreProto.DevStateRecordControl;
import z9.spcore.proto.SpCoreProto.EvtControl;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;
import z9.spcore.proto.SpCoreProtoData.DevAspectStatePolicyAssertion;
import z9.spcore.proto.SpCoreProtoData.DevStateRecord;
import z9.spcore.proto.SpCoreProtoData.DoorMode;
import z9.spcore.proto.SpCoreProtoData.DoorModeDevActionParams;
import z9.spcore.proto.SpCoreProtoData.Evt;
import z9.spcore.proto.SpCoreProtoEnums;
import z9.spcore.proto.SpCoreProtoEnums.DevActionType;
import z9.spcore.proto.SpCoreProtoEnums.EvtCode;

/**
 * The bridge-side endpoint of one daemon connection, speaking the SPCore framed-protobuf protocol.
 *
 * <p>Drives the daemon state machine: send {@code IDENTIFICATION}, then process messages in a loop — answering the daemon's
 * identification challenge, serving {@code DB_QUERY} from the {@link DbQueryResponder}, accepting the {@code DB_CHANGE}
 * down-sync, uploading events and device state, and handling device actions and policy assertions.
 */
public final class SpCoreConnection implements AutoCloseable
{
    private static final Logger log = LoggerFactory.getLogger(SpCoreConnection.class);

    /**
     * The socket owns both streams: run() polls its isClosed(), and close() closes it, which also
     * ends a frame read blocked in run().
     */
    private final Socket socket;
    /**
     * Buffered wrappers are built once in the constructor; because output is buffered, send
     * flushes after every frame so the peer sees it at once.
     */
    private final InputStream in;
    private final OutputStream out;
    private final IdentificationHandler identification;
    /**
     * Every collaborator except identification may be null; each handler checks its own before use
     * and then ignores, declines or skips that message type.
     */
    private final DbQueryResponder queryResponder;
    private final ControllerStore store;
    private final EvtUploader evtUploader;
    private final DoorCommander doorCommander;
    private final DevStateUploader devStateUploader;
    /** Fatal-action hook ({@code CONTROLLER_REBOOT} / {@code CONTROLLER_FACTORY_RESET}); null = not wired (actions decline). */
    private ControllerCommandHandler commandHandler;
    /**
     * The door-mode commands currently asserted by DEV_ASPECT_STATE_POLICY assertions, per door: a priority-keyed stack. Each assertion
     * writes/clears its slot at the assertion's policy priority, and the effective door mode is the mode at the numerically highest
     * priority present.
     */
    private final Map<String, NavigableMap<Integer, DoorModeCommand>> assertedDoorModeByDoor = new HashMap<>();
    /** Policy priority used when an assertion carries none. */
    private static final int DEFAULT_POLICY_PRIORITY_NUMBER = SpCoreProtoEnums.PolicyPriority.PolicyPriority_POLICY_OVERRIDE.getNumber();

    // Lifecycle latches (test/diagnostic visibility into the established-connection state): released from the
    // I/O thread as each phase completes, awaited by tests/CLIs from another thread.
    private final CountDownLatch onlineLatch = new CountDownLatch(1);
    /**
     * Each latch has a count of 1, so the first countDown releases it for good and later
     * countDowns do nothing; devicesServed opens only on a DB_QUERY answer carrying at least one
     * dev.
     */
    private final CountDownLatch devicesServedLatch = new CountDownLatch(1);
    private final CountDownLatch evtFlowStartedLatch = new CountDownLatch(1);
    private final CountDownLatch devStateFlowStartedLatch = new CountDownLatch(1);

    /**
     * Minimal form: only identification and PING are fully served, queries go unanswered, changes
     * are acked without storage and door actions are declined.
     */
    public SpCoreConnection(final Socket socket, final IdentificationHandler identification) throws IOException
    {
        this(socket, identification, null, null, null, null, null);
    }

    /**
     * Adds query answering and DB_CHANGE storage; events, device state and door commands stay off.
     */
    public SpCoreConnection(final Socket socket, final IdentificationHandler identification, final DbQueryResponder queryResponder,
        final ControllerStore store) throws IOException
    {
        this(socket, identification, queryResponder, store, null, null, null);
    }

    public SpCoreConnection(final Socket socket, final IdentificationHandler identification, final DbQueryResponder queryResponder,
        final ControllerStore store, final EvtUploader evtUploader) throws IOException
    {
        // Adds event upload; door actions are still declined with "door commands not supported".
        this(socket, identification, queryResponder, store, evtUploader, null, null);
    }

    public SpCoreConnection(final Socket socket, final IdentificationHandler identification, final DbQueryResponder queryResponder,
        final ControllerStore store, final EvtUploader evtUploader, final DoorCommander doorCommander) throws IOException
    {
        this(socket, identification, queryResponder, store, evtUploader, doorCommander, null);
    }

    /**
     * Every other constructor delegates here; the socket's streams are fetched now, so an
     * IOException from getInputStream/getOutputStream reaches the caller before any session
     * starts.
     */
    public SpCoreConnection(final Socket socket, final IdentificationHandler identification, final DbQueryResponder queryResponder,
        final ControllerStore store, final EvtUploader evtUploader, final DoorCommander doorCommander, final DevStateUploader devStateUploader)
        throws IOException
    {
        this.socket = socket;
        this.in = new BufferedInputStream(socket.getInputStream());
        this.out = new BufferedOutputStream(socket.getOutputStream());
        this.identification = identification;
        this.queryResponder = queryResponder;
        this.store = store;
        this.evtUploader = evtUploader;
        this.doorCommander = doorCommander;
        this.devStateUploader = devStateUploader;
    }

    /** Wires the fatal-action hook used to honor {@code CONTROLLER_REBOOT} / {@code CONTROLLER_FACTORY_RESET}. */
    public void setCommandHandler(final ControllerCommandHandler commandHandler)
    {
        // Read only when a reboot or factory-reset request arrives; while it is null both actions
        // are declined with an exception text.
        this.commandHandler = commandHandler;
    }

    /**
     * Runs the session (send {@code IDENTIFICATION}, then process messages) until the socket closes. A per-message failure is logged and
     * the loop continues.
     */
    public void run() throws IOException
    {
        // A fresh physical connection is a fresh session: clear any prior session's upload state so pending records are
        // replayed to this peer.
        if (evtUploader != null)
        {
            evtUploader.resetSession();
        }
        if (devStateUploader != null)
        {
            devStateUploader.resetSession();
        }
        // Our identification goes out before the first read, so the daemon's own IDENTIFICATION
        // and any challenge are handled later by dispatch; an IOException here propagates out of
        // run.
        send(identification.buildIdentification());
        // isClosed() turns true only through a local close(); a hang-up by the peer is noticed
        // instead when readFrame throws.
        while (!socket.isClosed())
        {
            final byte[] body;
            try
            {
                // Any IOException from the frame read, whether end of stream or a socket closed
                // from another thread, ends the session normally: it is logged and run returns
                // without rethrowing.
                body = SpCoreFrameCodec.readFrame(in);
            }
            catch (final IOException eof)
            {
                log.info("connection closed by peer: {}", eof.getMessage());
                return;
            }
            final SpCoreMessage msg;
            try
            {
                msg = SpCoreMessage.parseFrom(body);
            }
            catch (final InvalidProtocolBufferException bad)
            {
                // Frame boundary is intact (we read exactly length bytes), so an undecodable body is survivable:
                // skip it and keep the loop alive.
                log.warn("skipping an undecodable frame ({} bytes): {}", body.length, bad.getMessage());
                continue;
            }
            try
            {
                // Only RuntimeExceptions are caught here; an IOException thrown by a handler's
                // send is not caught and ends run() by propagating to the caller.
                dispatch(msg);
            }
            catch (final RuntimeException handlerBug)
            {
                // A handler bug (or a domain fault it didn't translate) must NOT halt the dispatch loop and
                // tear the connection down; log and keep serving.
                log.error("handler failed for a {} message; connection kept alive", msg.getType(), handlerBug);
            }
        }
    }

    /** Waits (diagnostics/tests) for the bilateral {@code Identification} to complete on this connection. */
    public boolean awaitOnline(final long timeout, final TimeUnit unit) throws InterruptedException
    {
        // Returns true once the daemon's identification has been reported online, or false if the
        // timeout lapses first.
        return onlineLatch.await(timeout, unit);
    }

    /** Waits for the first {@code DB_QUERY} to be answered with a non-empty device upload on this connection. */
    public boolean awaitDevicesServed(final long timeout, final TimeUnit unit) throws InterruptedException
    {
        return devicesServedLatch.await(timeout, unit);
    }

    /** Waits for upstream {@code EVT} flow on this connection. */
    public boolean awaitEvtFlowStarted(final long timeout, final TimeUnit unit) throws InterruptedException
    {
        return evtFlowStartedLatch.await(timeout, unit);
    }

    /** Waits for DevState flow ({@code DevStateRecordControl}) on this connection. */
    public boolean awaitDevStateFlowStarted(final long timeout, final TimeUnit unit) throws InterruptedException
    {
        return devStateFlowStartedLatch.await(timeout, unit);
    }

    /**
     * Runs on the I/O thread for each parsed message; each handler writes its own reply, so an
     * IOException from send travels back through run().
     */
    private void dispatch(final SpCoreMessage msg) throws IOException
    {
        // UNRECOGNIZED is what protobuf reports for an enum number this build does not know; such
        // a message is only logged here and then falls through the switch to the default case.
        if (msg.getType() == SpCoreMessage.Type.UNRECOGNIZED)
        {
            log.info("<- recv UNRECOGNIZED (typeValue={}, {} bytes) -- daemon proto ahead of this module's; ignoring",
                msg.getTypeValue(), msg.getSerializedSize());
        }
        else
        {
            log.debug("<- recv {}", msg.getType());
        }
        switch (msg.getType())
        {
            case IDENTIFICATION:
                // The handler decides both whether a challenge answer is owed and whether the
                // session is now online; the answer is sent before the latch opens, so a thread
                // waiting in awaitOnline finds the reply already written.
                final IdentificationHandler.PeerResult r = identification.onPeerIdentification(msg.getIdentification());
                if (r.challengeResponse != null)
                {
                    log.info("-> answering identification challenge (signed nonce + cert)");
                    send(r.challengeResponse);
                }
                if (r.online)
                {
                    onlineLatch.countDown();
                }
                break;
            case PING:
                // Keepalive heartbeat: echo a PING back.
                send(SpCoreMessage.newBuilder()
                    .setType(SpCoreMessage.Type.PING)
                    .build());
                break;
            case DB_QUERY:
                onDbQuery(msg.getDbQuery());
                break;
            case DB_CHANGE:
                onDbChange(msg.getDbChange());
                break;
            case EVT_CONTROL:
                onEvtControl(msg.getEvtControl());
                break;
            case DEV_STATE_RECORD_CONTROL:
                onDevStateControl(msg.getDevStateRecordControl());
                break;
            case DEV_ACTION_REQ:
                onDevActionReq(msg.getDevActionReq());
                break;
            case DEV_ASPECT_STATE_POLICY_ASSERTION_REQ:
                onDevAspectStatePolicyAssertionReq(msg);
                break;
            default:
                log.debug("ignoring unhandled message type {}", msg.getType());
        }
    }

    /** Feeds the event demand, then emits any stamped-pending records while the flow is on. */
    private void onEvtControl(final EvtControl ctrl) throws IOException
    {
        // With no uploader wired, event control is ignored entirely and the event latch never
        // opens.
        if (evtUploader == null)
        {
            return;
        }
        evtUploader.onControl(ctrl);
        // The latch and the drain run on every control message while the flow is on, so each new
        // demand pushes whatever is already pending; a control that leaves the flow off sends
        // nothing.
        if (evtUploader.isFlowStarted())
        {
            evtFlowStartedLatch.countDown();
            sendPendingEvts();
        }
    }

    /** Feeds the device-state demand, then emits any stamped-pending records. */
    private void onDevStateControl(final DevStateRecordControl ctrl) throws IOException
    {
        // With no device-state uploader, control messages are dropped and the device-state latch
        // stays closed.
        if (devStateUploader == null)
        {
            return;
        }
        devStateUploader.onControl(ctrl);
        if (devStateUploader.isFlowStarted())
        {
            devStateFlowStartedLatch.countDown();
            sendPendingDevStates();
        }
    }

    /** Drains the stamped-pending device-state records, one {@code DEV_STATE_RECORD} per record. */
    public void sendPendingDevStates() throws IOException
    {
        // Guarded the same way as the control path, so a caller outside the loop may invoke it
        // after queuing records; it sends nothing until the host has started the flow.
        if (devStateUploader == null || !devStateUploader.isFlowStarted())
        {
            return;
        }
        // Each record goes out in its own DEV_STATE_RECORD message, in the order drainPending
        // returns them; a send failure stops the loop with the remaining records unwritten.
        for (final DevStateRecord rec : devStateUploader.drainPending())
        {
            send(SpCoreMessage.newBuilder()
                .setType(SpCoreMessage.Type.DEV_STATE_RECORD)
                .addDevStateRecord(rec)
                .build());
            log.info("   -> DEV_STATE_RECORD unid={} devUnid={} aspects={}", rec.getUnid(), rec.getDevUnid(),
                rec.getDevState().getDevAspectStatesCount());
        }
    }

    /** Drains the stamped-pending upstream events, one {@code EVT} message each, and marks each sent. */
    public void sendPendingEvts() throws IOException
    {
        if (evtUploader == null || !evtUploader.isFlowStarted())
        {
            return;
        }
        // Same guard as the device-state drain: no uploader, or flow not started, sends nothing
        // and leaves events pending.
        for (final Evt evt : evtUploader.drainPending())
        {
            send(SpCoreMessage.newBuilder()
                .setType(SpCoreMessage.Type.EVT)
                .addEvt(evt)
                .build());
            // markSent follows a successful send, so if send throws, this event is never marked
            // and the IOException aborts the rest of the drain.
            evtUploader.markSent(evt);
            log.info("   -> EVT unid={} evtCode={}", evt.getUnid(), evt.getEvtCode());
        }
    }

    /**
     * Handles a host {@code DEV_ACTION_REQ} and returns a {@code DEV_ACTION_RESP} correlated by requestId: the controller-fatal actions (reboot /
     * factory-reset) are dispatched to the {@link ControllerCommandHandler} (after the response is sent); a {@code DOOR_MODE_CHANGE} maps its
     * {@code DoorModeDevActionParams}/{@code DoorMode} to a {@link DoorModeCommand} and is driven against the dev's mapped door by
     * {@link #doorCommander}; a {@code DOOR_MOMENTARY_UNLOCK} pulses the door strike and a momentary-unlock event is uploaded. Other cases
     * return {@code exception}: no commander wired ("door commands not supported"), an unknown target dev, or an unsupported action/mode.
     */
    private void onDevActionReq(final DevActionReq req) throws IOException
    {
        // These locals defer every effect to after the response: a non-null exception becomes the
        // response's exception text, the two controller flags pick the hook to run, and
        // emitPendingEvts pushes the reported unlock event.
        String exception = null;
        boolean reboot = false;
        boolean factoryReset = false;
        boolean emitPendingEvts = false;
        try
        {
            final DevActionType type = req.getDevActionType();
            // Controller actions are checked first and need only commandHandler, so they are
            // honored even when no door commander or query responder is wired.
            if (type == DevActionType.DevActionType_CONTROLLER_REBOOT)
            {
                // Controller-fatal action targeting the bridge itself: no door lookup.
                // The response goes out first, THEN the handler runs.
                if (commandHandler == null)
                {
                    exception = "reboot not supported";
                }
                else
                {
                    reboot = true;
                    log.info("   DEV_ACTION controller-reboot -> restarting the bridge");
                }
            }
            else if (type == DevActionType.DevActionType_CONTROLLER_FACTORY_RESET)
            {
                if (commandHandler == null)
                {
                    exception = "factory reset not supported";
                }
                else
                {
                    factoryReset = true;
                    log.info("   DEV_ACTION controller-factory-reset -> clearing pairing state");
                }
            }
            else if (doorCommander == null || queryResponder == null)
            {
                exception = "door commands not supported";
            }
            else
            {
                // The door is found by the request's devUnid through the responder's served doors;
                // any unid not served gives null and a declined response.
                final DoorInfo door = queryResponder.doorForUnid(req.getDevUnid());
                if (door == null)
                {
                    exception = "unknown device unid " + req.getDevUnid();
                }
                else if (req.getDevActionType() == DevActionType.DevActionType_DOOR_MOMENTARY_UNLOCK)
                {
                    // The strike pulse comes before the event report, so an exception from
                    // momentaryUnlock skips the event and is caught below as the decline reason.
                    doorCommander.momentaryUnlock(door.getNiagaraId(), 0);
                    log.info("   DEV_ACTION momentary-unlock door unid={} ({})", req.getDevUnid(), door.getNiagaraId());
                    // Report the operator-issued pulse back to the host as a momentary-unlock event.
                    if (evtUploader != null)
                    {
                        // The event is only queued here; emitPendingEvts sends it after
                        // DEV_ACTION_RESP, and only if event flow has started, otherwise it stays
                        // pending for a later control message.
                        evtUploader.reportDoorEvent(req.getDevUnid(), door.getName(), EvtCode.EvtCode_MOMENTARY_UNLOCK,
                            System.currentTimeMillis());
                        emitPendingEvts = true;
                    }
                }
                else if (req.getDevActionType() == DevActionType.DevActionType_DOOR_MODE_CHANGE)
                {
                    // doorModeOf turns the request's parameters into a command; for example a
                    // DoorMode with static state LOCKED and emergency set becomes LOCKDOWN.
                    final DoorModeCommand mode = doorModeOf(req);
                    if (mode == null)
                    {
                        exception = "unsupported door mode (credential-access modes are reader config, not commandable)";
                    }
                    else
                    {
                        doorCommander.setDoorMode(door.getNiagaraId(), mode);
                        log.info("   DEV_ACTION door-mode {} door unid={} ({})", mode, req.getDevUnid(), door.getNiagaraId());
                    }
                }
                else
                {
                    exception = "unsupported action " + req.getDevActionType();
                }
            }
        }
        catch (final Exception e)
        {
            // Any unexpected fault in the lookup/mapping/command path declines the command — it never tears the dispatch loop down.
            exception = e.getMessage() == null ? e.toString() : e.getMessage();
            log.warn("DEV_ACTION_REQ failed for unid={}: {}", req.getDevUnid(), exception);
        }
        // The response always echoes requestId and is always sent, declined or not; the host tells
        // success from failure only by whether exception is set.
        final DevActionResp.Builder resp = DevActionResp.newBuilder().setRequestId(req.getRequestId());
        if (exception != null)
        {
            resp.setException(exception);
        }
        send(SpCoreMessage.newBuilder()
            .setType(SpCoreMessage.Type.DEV_ACTION_RESP)
            .setDevActionResp(resp)
            .build());
        // Runs after the response so the host gets the DEV_ACTION_RESP before the MOMENTARY_UNLOCK
        // event it caused.
        if (emitPendingEvts)
        {
            sendPendingEvts();
        }
        // Hooks run last, after send has flushed the response; at most one runs, since a request
        // carries a single action type.
        if (reboot)
        {
            commandHandler.onControllerReboot();
        }
        else if (factoryReset)
        {
            commandHandler.onFactoryReset();
        }
    }

    /** The {@link DoorModeCommand} a {@code DEV_ACTION_REQ}'s {@code DoorModeDevActionParams} requests. */
    private static DoorModeCommand doorModeOf(final DevActionReq req)
    {
        // A request lacking parameters is treated as a reset, so a DOOR_MODE_CHANGE with no params
        // returns the door to ACCESS_CONTROLLED.
        if (!req.hasDevActionParams() || !req.getDevActionParams().hasExtDoorModeDevActionParams())
        {
            // No DoorMode:DevActionParams inner message: the downstream mode maps to ACCESS_CONTROLLED.
            return DoorModeCommand.ACCESS_CONTROLLED;
        }
        final DoorModeDevActionParams p = req.getDevActionParams().getExtDoorModeDevActionParams();
        // A missing DoorMode is passed as null, which also maps to ACCESS_CONTROLLED;
        // resetToDefault wins over any DoorMode that is present.
        return doorModeCommandOf(p.getResetToDefault(), p.hasDoorMode() ? p.getDoorMode() : null);
    }

    /**
     * Maps a downstream {@code DoorModeReset}/{@code DoorMode} (a DEV_ACTION_REQ door-mode change and a policy assertion both carry one) to the
     * {@link DoorModeCommand} to drive: reset-to-default → ACCESS_CONTROLLED; UNLOCKED → HELD_UNLOCKED; LOCKED → LOCKDOWN (emergency) else
     * NO_ACCESS; ACCESS_CONTROLLED → ACCESS_CONTROLLED_ASSERT. A null {@code dm} (or one with no static state) maps to ACCESS_CONTROLLED.
     */
    private static DoorModeCommand doorModeCommandOf(final boolean reset, final DoorMode dm)
    {
        // Reset is tested first, so a reset paired with a LOCKED mode still yields
        // ACCESS_CONTROLLED.
        if (reset || dm == null || !dm.hasStaticState())
        {
            return DoorModeCommand.ACCESS_CONTROLLED;
        }
        switch (dm.getStaticState())
        {
            case DoorModeStaticState_UNLOCKED:
                return DoorModeCommand.HELD_UNLOCKED;
            case DoorModeStaticState_LOCKED:
                // Worked case: static state LOCKED with emergency true gives LOCKDOWN; the same
                // state with emergency false gives NO_ACCESS.
                return dm.getEmergency() ? DoorModeCommand.LOCKDOWN : DoorModeCommand.NO_ACCESS;
            case DoorModeStaticState_ACCESS_CONTROLLED:
                return DoorModeCommand.ACCESS_CONTROLLED_ASSERT;
            default:
                // Any static state not listed, including one this build does not recognize, falls
                // back to ACCESS_CONTROLLED rather than null.
                return DoorModeCommand.ACCESS_CONTROLLED;
        }
    }

    private void onDbQuery(final DbQuery query) throws IOException
    {
        // devAll counts only when the devAll oneof member is the one set and is true; it feeds the
        // debug log and does not change what is sent.
        final boolean devAll = query.getDevAllPresenceCase() == DbQuery.DevAllPresenceCase.DEVALL && query.getDevAll();
        log.debug("   DB_QUERY requestId={} devAll={} devUnids={} hasDevPagination={}", query.getRequestId(), devAll,
            query.getDevUnidsList(), query.hasDevPagination());
        if (queryResponder == null)
        {
            // With no responder wired, the query gets no response at all.
            return;
        }
        // The responder builds the whole reply message, type included, and it is sent unchanged.
        final SpCoreMessage resp = queryResponder.respond(query);
        send(resp);
        log.debug("   -> DB_QUERY_RESP requestId={} devCount={}", resp.getDbQueryResp().getRequestId(),
            resp.getDbQueryResp().getDevCount());
        // Only a non-empty device list counts as devices served; an empty answer leaves the latch
        // closed and skips the re-drive.
        if (resp.getDbQueryResp().getDevCount() > 0)
        {
            log.info("served DB_QUERY: {} dev(s) uploaded", resp.getDbQueryResp().getDevCount());
            devicesServedLatch.countDown();
            // Re-drive the full device-state snapshot now that the host knows our devices.
            if (devStateUploader != null && devStateUploader.isFlowStarted())
            {
                // markFullSnapshotDirty returns how many devices it queued; zero means nothing to
                // send, so the drain is skipped.
                final int redriven = devStateUploader.markFullSnapshotDirty();
                if (redriven > 0)
                {
                    log.info("re-driving full DevState snapshot ({} device(s)) after device upload so status lands now that the host knows our devices", redriven);
                    sendPendingDevStates();
                }
            }
        }
    }

    private void onDbChange(final DbChange dbChange) throws IOException
    {
        log.info("DB_CHANGE down-sync: {} cred, {} priv, {} sched, {} dev", dbChange.getCredCount(), dbChange.getPrivCount(),
            dbChange.getSchedCount(), dbChange.getDevCount());
        // With no store wired, the change is not applied but is still acknowledged below.
        if (store != null)
        {
            // Apply BEFORE acking: on any failure we must NOT ack, so the host resends the same change.
            try
            {
                store.apply(dbChange);
            }
            catch (final Exception e)
            {
                log.error("ControllerStore.apply failed for requestId={}; NOT acknowledging so Flex resends",
                    dbChange.getRequestId(), e);
                return;
            }
        }
        // The ack carries only the requestId; it is reached only if the store accepted the change
        // or no store is wired.
        send(SpCoreMessage.newBuilder()
            .setType(SpCoreMessage.Type.DB_CHANGE_RESP)
            .setDbChangeResp(DbChangeResp.newBuilder().setRequestId(dbChange.getRequestId()))
            .build());
    }

    /**
     * Handles a host {@code DEV_ASPECT_STATE_POLICY_ASSERTION_REQ} batch and returns one
     * {@code DEV_ASPECT_STATE_POLICY_ASSERTION_RESP} per request, correlated by {@code requestId}. Each request is applied by
     * {@link #applyPolicyAssertion}; a non-null reason (or a fault) is reported as the response's {@code exception}.
     */
    private void onDevAspectStatePolicyAssertionReq(final SpCoreMessage msg) throws IOException
    {
        // Each request in the batch is handled and answered on its own, so one failing request
        // does not stop the rest from being applied and answered; only a send IOException ends the
        // batch early.
        for (final DevAspectStatePolicyAssertionReq req : msg.getDevAspectStatePolicyAssertionReqList())
        {
            String exception = null;
            try
            {
                // A null return means the assertion was applied; a string is the decline reason
                // returned as exception.
                exception = applyPolicyAssertion(req);
            }
            catch (final Exception e)
            {
                // Any fault in the lookup/apply path declines the assertion — it must never tear the dispatch loop down.
                exception = e.getMessage() == null ? e.toString() : e.getMessage();
                log.warn("DEV_ASPECT_STATE_POLICY_ASSERTION_REQ failed for requestId={} devUnid={}: {}",
                    req.getRequestId(), req.getDevUnid(), exception);
            }
            final DevAspectStatePolicyAssertionResp.Builder resp = DevAspectStatePolicyAssertionResp.newBuilder()
                .setRequestId(req.getRequestId());
            if (exception != null)
            {
                resp.setException(exception);
            }
            send(SpCoreMessage.newBuilder()
                .setType(SpCoreMessage.Type.DEV_ASPECT_STATE_POLICY_ASSERTION_RESP)
                .addDevAspectStatePolicyAssertionResp(resp)
                .build());
            log.info("   -> DEV_ASPECT_STATE_POLICY_ASSERTION_RESP requestId={}{}", req.getRequestId(),
                exception == null ? " OK" : " exception: " + exception);
        }
    }

    /**
     * Logs the assertion, then drives its door mode against the target door(s) through the per-door priority stack. Returns null
     * when the assertion was applied, otherwise a non-null reason: no commander wired, no assertion extension, no actionable door
     * mode, or no served door to apply it to.
     */
    private String applyPolicyAssertion(final DevAspectStatePolicyAssertionReq req) throws Exception
    {
        // a is null when either the policy assertion or its extension is missing;
        // describeAssertion and the a == null check below both rely on that.
        final DevAspectStatePolicyAssertion a = req.hasPolicyAssertion() && req.getPolicyAssertion().hasExtDevAspectStatePolicyAssertion()
            ? req.getPolicyAssertion().getExtDevAspectStatePolicyAssertion() : null;
        // Log every assertion's full shape, field by field.
        log.info("POLICY_ASSERTION requestId={} devUnid={} state={} temporary={} priority={} :: {}", req.getRequestId(), req.getDevUnid(),
            req.getState(), req.getTemporary(), req.hasPolicyPriority() ? req.getPolicyPriority() : "n/a", describeAssertion(a));
        // Logging comes first, so even assertions declined below are recorded in full.
        if (doorCommander == null || queryResponder == null)
        {
            return "door commands not supported (no commander wired)";
        }
        if (a == null)
        {
            return "assertion carries no DevAspectStatePolicyAssertion extension; nothing to apply";
        }
        // true writes this assertion's slot, false retracts it.
        final boolean asserting = req.getState();
        // Without an explicit priority the POLICY_OVERRIDE number is used, so all unprioritized
        // assertions share one slot per door and replace each other.
        final int priority = req.hasPolicyPriority() ? req.getPolicyPriority().getNumber() : DEFAULT_POLICY_PRIORITY_NUMBER;
        // The mode this assertion carries when set: doorModeReset (reset-to-default) or a doorMode with a staticState. null = nothing actionable.
        final DoorModeCommand slotMode = a.getDoorModeReset() ? DoorModeCommand.ACCESS_CONTROLLED
            : (a.hasDoorMode() && a.getDoorMode().hasStaticState() ? doorModeCommandOf(false, a.getDoorMode()) : null);
        // doorModeReset outranks doorMode and maps to ACCESS_CONTROLLED; a retraction needs no
        // mode, so a null slotMode is refused only when asserting.
        if (asserting && slotMode == null)
        {
            return "no actionable door-mode in assertion (devAspect=" + (a.hasDevAspect() ? a.getDevAspect() : "n/a")
                + "); logged, not applied";
        }
        // Resolve the target door(s): the single door directly, else all served doors.
        final List<DoorInfo> targets = resolveTargetDoors(req.getDevUnid());
        // The list is empty only when devUnid is not a served door and no doors are served.
        if (targets.isEmpty())
        {
            return "no served doors to apply the assertion to (devUnid=" + req.getDevUnid() + ")";
        }
        for (final DoorInfo door : targets)
        {
            // The stack is updated before the command; if setDoorMode throws for one door, doors
            // earlier in the list keep their new mode and the failure becomes this request's
            // exception text.
            final DoorModeCommand effective = updateAssertionStack(door.getNiagaraId(), priority, asserting, slotMode);
            // The command is sent every time, even when the effective mode is unchanged, for
            // example when a lower priority is retracted beneath a higher one.
            doorCommander.setDoorMode(door.getNiagaraId(), effective);
            log.info("   POLICY_ASSERTION door {} ({}) priority={} {} -> effective door-mode {}", door.getName(), door.getNiagaraId(),
                priority, asserting ? "assert " + slotMode : "retract", effective);
        }
        return null;
    }

    /** The served door(s) a DEV_ASPECT_STATE_POLICY assertion targets: the single door when the devUnid is a door, else all served doors. */
    private List<DoorInfo> resolveTargetDoors(final int devUnid)
    {
        final List<DoorInfo> targets = new ArrayList<>();
        // A devUnid that names a served door targets just that door; any other unid, such as an
        // unknown one, fans out to every door the responder serves.
        final DoorInfo direct = queryResponder.doorForUnid(devUnid);
        if (direct != null)
        {
            targets.add(direct);
        }
        else
        {
            // The served doors are copied into this new list, so the caller loops over a list of
            // its own.
            targets.addAll(queryResponder.doorsByUnid().values());
        }
        return targets;
    }

    /**
     * Writes ({@code asserting}) or clears the asserted door-mode slot for {@code doorNiagaraId} at {@code priority}, returning the effective
     * mode: the {@code assertMode} held at the highest priority present, else ACCESS_CONTROLLED.
     */
    private DoorModeCommand updateAssertionStack(final String doorNiagaraId, final int priority, final boolean asserting,
        final DoorModeCommand assertMode)
    {
        // Each door gets its own TreeMap keyed by priority number, created on first use and kept
        // even after it empties.
        NavigableMap<Integer, DoorModeCommand> slots = assertedDoorModeByDoor.get(doorNiagaraId);
        if (slots == null)
        {
            slots = new TreeMap<>();
            assertedDoorModeByDoor.put(doorNiagaraId, slots);
        }
        if (asserting)
        {
            slots.put(priority, assertMode);
        }
        else
        {
            // Removing a priority that is absent changes nothing, so a retraction with nothing
            // asserted just returns the current top mode.
            slots.remove(priority);
        }
        // lastEntry holds the highest priority number. Example: with slots {3=NO_ACCESS},
        // asserting 7=HELD_UNLOCKED gives HELD_UNLOCKED; retracting 7 falls back to NO_ACCESS;
        // retracting 3 empties the map and gives ACCESS_CONTROLLED.
        return slots.isEmpty() ? DoorModeCommand.ACCESS_CONTROLLED : slots.lastEntry().getValue();
    }

    /** A one-line, human-readable summary of a {@code DevAspectStatePolicyAssertion} for the log. */
    private static String describeAssertion(final DevAspectStatePolicyAssertion a)
    {
        if (a == null)
        {
            return "(no DevAspectStatePolicyAssertion extension)";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("devAspect=").append(a.hasDevAspect() ? a.getDevAspect() : "n/a");
        // Only whether devExpression is present is logged, not its content.
        sb.append(" devExpression=").append(a.hasDevExpression() ? "present" : "absent");
        // Reset is checked before doorMode, the same order applyPolicyAssertion uses to pick the
        // slot mode.
        if (a.getDoorModeReset())
        {
            sb.append(" doorMode=[reset]");
        }
        else if (a.hasDoorMode())
        {
            final DoorMode dm = a.getDoorMode();
            sb.append(" doorMode{staticState=").append(dm.hasStaticState() ? dm.getStaticState() : "n/a")
                .append(" emergency=").append(dm.getEmergency()).append(" disableRex=").append(dm.getDisableRex()).append("}");
        }
        // The threat-level reset likewise hides any threat level value that is present.
        if (a.getThreatLvlReset())
        {
            sb.append(" threatLvl=[reset]");
        }
        else if (a.hasThreatLvl())
        {
            sb.append(" threatLvl=").append(a.getThreatLvl());
        }
        return sb.toString();
    }

    /**
     * Synchronized so frames from the I/O thread and from outside callers of the public send
     * methods never interleave; the flush pushes each frame through the buffered stream at once.
     */
    private synchronized void send(final SpCoreMessage msg) throws IOException
    {
        SpCoreFrameCodec.writeFrame(out, msg.toByteArray());
        out.flush();
    }

    @Override
    public void close() throws IOException
    {
        // Closing the socket also closes its streams and makes a read blocked in run() fail, which
        // run() treats as the end of the session.
        socket.close();
    }
}
