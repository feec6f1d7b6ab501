/*
 * Runs SpCoreConnection wired as the bridge wires it over a loopback socket, with the test playing
 * the daemon, and checks each message kind the session serves.
 */
package z9.open.niagara.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import stub.station.InMemoryAccessStore;
import z9.open.niagara.DaemonPeer;
import z9.open.niagara.access.AccessControlWriter;
import z9.open.niagara.access.DoorInfo;
import z9.open.niagara.access.NiagaraWriter;
import z9.open.niagara.cmd.DoorCommander;
import z9.open.niagara.cmd.DoorModeCommand;
import z9.open.niagara.evt.DevStateUploader;
import z9.open.niagara.evt.DoorSnapshot;
import z9.open.niagara.evt.EvtUploader;
import z9.open.niagara.identification.IdentificationHandler;
import z9.open.niagara.store.ControllerStore;
import z9.open.niagara.sync.DbQueryResponder;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;
import z9.spcore.proto.SpCoreProto.SpCoreMessage.Type;
import z9.spcore.proto.SpCoreProtoData.Evt;
import z9.spcore.proto.SpCoreProtoEnums.EvtCode;

/**
 * Each test starts one session over loopback, plays the daemon through DaemonPeer, and then checks
 * two things: the replies that come back, and what the fake commander, the in-memory store and the
 * uploaders recorded. tearDown closes both ends.
 */
public class SpCoreConnectionTest
{
    /**
     * The list is synchronized because the session's I/O thread adds to it while the test thread
     * compares it. Entries read "<niagara id> <mode>" or "<niagara id> unlock".
     */
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    /**
     * The fake commander records each call instead of driving a door. momentaryUnlock drops its
     * seconds, so the tests cannot check the unlock duration.
     */
    private final DoorCommander commander = new DoorCommander()
    {
        @Override
        public void setDoorMode(final String doorNiagaraId, final DoorModeCommand mode)
        {
            commands.add(doorNiagaraId + " " + mode);
        }

        @Override
        public void momentaryUnlock(final String doorNiagaraId, final int seconds)
        {
            commands.add(doorNiagaraId + " unlock");
        }
    };
    /**
     * The default start() writes DB_CHANGEs into this store. Tests read its public maps only after
     * the DB_CHANGE_RESP arrives.
     */
    private final InMemoryAccessStore accessStore = new InMemoryAccessStore();
    /**
     * There are two served doors: unid 101 maps to door-front and unid 102 maps to door-back. The
     * same responder is given to both the connection and its ControllerStore, so both resolve
     * unids against one list.
     */
    private final DbQueryResponder doors = new DbQueryResponder(Arrays.asList(
        new DoorInfo(101, "door-front", "Front Door"), new DoorInfo(102, "door-back", "Back Door")));
    private final EvtUploader evts = new EvtUploader();
    private final DevStateUploader devStates = new DevStateUploader();
    private SpCoreConnection connection;
    private DaemonPeer daemon;

    /** Starts a session whose DB_CHANGEs go through {@code writer}. */
    private void start(final NiagaraWriter writer) throws Exception
    {
        // Port 0 takes a free port and the backlog is 1. The client socket connects before
        // accept(), so accept() returns at once. Closing the listener at the end of the block
        // leaves both connected sockets open.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // The session gets the client end and the DaemonPeer gets the accepted end.
            final Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            daemon = new DaemonPeer(server.accept());
            connection = new SpCoreConnection(socket, new IdentificationHandler("bridge", "stubs/bridge.p12", "changeit".toCharArray()),
                doors, new ControllerStore(writer, doors), evts, commander, devStates);
        }
        // run() blocks reading the socket, so it gets its own thread. The thread is a daemon
        // thread so that a session still reading cannot keep the JVM alive. Any exception from
        // run() is swallowed because tearDown's close() ends it that way.
        final Thread io = new Thread(() -> {
            try
            {
                connection.run();
            }
            catch (final Exception e)
            {
                // the session ended
            }
        });
        io.setDaemon(true);
        io.start();
        // This waits for the IDENTIFICATION the session sends when it starts, so each test begins
        // after that message has been consumed.
        daemon.read(Type.IDENTIFICATION);
    }

    private void start() throws Exception
    {
        start(new AccessControlWriter(accessStore));
    }

    @After
    public void tearDown() throws Exception
    {
        // Closing the connection first makes the I/O thread's run() end. The daemon end is closed
        // after it.
        connection.close();
        daemon.close();
    }

    /**
     * This sends a DEV_ACTION_REQ with the given text body and returns the response's exception
     * string. The tests read "" as accepted and any other text as the reason for declining.
     */
    private String exceptionOf(final String devActionReq) throws Exception
    {
        daemon.send("type: DEV_ACTION_REQ devActionReq { " + devActionReq + " }");
        return daemon.read(Type.DEV_ACTION_RESP).getDevActionResp().getException();
    }

    /**
     * This wraps the text in one assertion request with the given requestId and returns the
     * exception of the first response entry.
     */
    private String assertion(final int requestId, final String body) throws Exception
    {
        daemon.send("type: DEV_ASPECT_STATE_POLICY_ASSERTION_REQ devAspectStatePolicyAssertionReq { requestId: " + requestId + " " + body + " }");
        return daemon.read(Type.DEV_ASPECT_STATE_POLICY_ASSERTION_RESP).getDevAspectStatePolicyAssertionResp(0).getException();
    }

    /**
     * After the daemon identifies, the session must report online within 5 s. The session cannot
     * decode the two-byte frame, but it must not end the session: the PING sent afterwards still
     * comes back.
     */
    @Test
    public void identificationGoesOnlineAndPingIsEchoedPastAnUndecodableFrame() throws Exception
    {
        start();
        daemon.send("type: IDENTIFICATION identification { name: 'daemon' }");
        assertTrue(connection.awaitOnline(5, TimeUnit.SECONDS));
        daemon.sendFrame(new byte[] {(byte) 0xff, 0x01});
        daemon.send("type: PING");
        assertEquals(Type.PING, daemon.read(Type.PING).getType());
    }

    /**
     * With devAll, both doors come back. Listing 102 and 999 returns only the served one, so the
     * count is 1 with name "Back Door", and requestId 2 is echoed. awaitDevicesServed turns true
     * after the first query.
     */
    @Test
    public void dbQueryServesAllDoorsOrTheListedOnes() throws Exception
    {
        start();
        daemon.send("type: DB_QUERY dbQuery { requestId: 1 devAll: true }");
        assertEquals(2, daemon.read(Type.DB_QUERY_RESP).getDbQueryResp().getDevCount());
        assertTrue(connection.awaitDevicesServed(1, TimeUnit.SECONDS));
        daemon.send("type: DB_QUERY dbQuery { requestId: 2 devUnids: 102 devUnids: 999 }");
        final SpCoreMessage resp = daemon.read(Type.DB_QUERY_RESP);
        assertEquals(2, resp.getDbQueryResp().getRequestId());
        assertEquals("Back Door", resp.getDbQueryResp().getDev(0).getName());
        assertEquals(1, resp.getDbQueryResp().getDevCount());
    }

    /**
     * A single change carries a schedule, holder 41 and cred 51. The ack echoes requestId 7, and
     * the store then holds one schedule and one person. The badge for cred 51 begins "12345/",
     * which is the idNum followed by the store's "/facility" suffix.
     */
    @Test
    public void dbChangeIsWrittenIntoTheStationThenAcked() throws Exception
    {
        start();
        daemon.send("type: DB_CHANGE dbChange { requestId: 7 sched { unid: 11 name: 'Weekdays' }"
            + " credHolder { unid: 41 first: 'Ada' enabled: true } cred { unid: 51 credHolderUnid: 41 idNum: '12345' } }");
        assertEquals(7, daemon.read(Type.DB_CHANGE_RESP).getDbChangeResp().getRequestId());
        assertEquals(1, accessStore.schedules.size());
        assertEquals(1, accessStore.persons.size());
        assertTrue(accessStore.badges.get(51).startsWith("12345/"));
    }

    /**
     * Every call on the proxy writer throws, so applying the holiday fails. The test reads with
     * next() rather than read(type), so any DB_CHANGE_RESP arriving before the PING echo would
     * fail the assert. That shows both that the refused change is not acked and that the session
     * survives it.
     */
    @Test
    public void refusedDbChangeIsNotAcked() throws Exception
    {
        start((NiagaraWriter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {NiagaraWriter.class},
            (proxy, method, args) -> {
                throw new IllegalStateException("station refuses");
            }));
        daemon.send("type: DB_CHANGE dbChange { requestId: 7 hol { unid: 21 } }");
        daemon.send("type: PING");
        assertEquals(Type.PING, daemon.next().getType());
    }

    /**
     * The unlock is accepted and reaches the commander as "door-back unlock". With a zero timeout,
     * awaitEvtFlowStarted is false because no EVT_CONTROL has been sent yet. Only after
     * START_CONTINUOUS does the held MOMENTARY_UNLOCK event arrive, carrying unid 102 and "Back
     * Door".
     */
    @Test
    public void momentaryUnlockEventWaitsForTheEventFlow() throws Exception
    {
        start();
        assertEquals("", exceptionOf("requestId: 3 devActionType: DevActionType_DOOR_MOMENTARY_UNLOCK devUnid: 102"));
        assertEquals(Arrays.asList("door-back unlock"), commands);
        assertFalse(connection.awaitEvtFlowStarted(0, TimeUnit.SECONDS));
        daemon.send("type: EVT_CONTROL evtControl { evtFlowControl: EvtFlowControl_START_CONTINUOUS }");
        final Evt evt = daemon.read(Type.EVT).getEvt(0);
        assertEquals(EvtCode.EvtCode_MOMENTARY_UNLOCK, evt.getEvtCode());
        assertEquals(102, evt.getDevUnid());
        assertEquals("Back Door", evt.getDevName());
    }

    /**
     * LOCKED with emergency set becomes LOCKDOWN, and a mode change with no params becomes
     * ACCESS_CONTROLLED. An unserved unid, an absent devActionType (which reads as NONE) and a
     * reboot are declined, each with its own message. The commands list is checked before these
     * three declined calls.
     */
    @Test
    public void devActionChangesDoorModeAndDeclinesWhatItCannotDo() throws Exception
    {
        start();
        assertEquals("", exceptionOf("devActionType: DevActionType_DOOR_MODE_CHANGE devUnid: 101 devActionParams {"
            + " extDoorModeDevActionParams { doorMode { staticState: DoorModeStaticState_LOCKED emergency: true } } }"));
        assertEquals("", exceptionOf("devActionType: DevActionType_DOOR_MODE_CHANGE devUnid: 101"));
        assertEquals(Arrays.asList("door-front LOCKDOWN", "door-front ACCESS_CONTROLLED"), commands);
        assertEquals("unknown device unid 999", exceptionOf("devActionType: DevActionType_DOOR_MODE_CHANGE devUnid: 999"));
        assertEquals("unsupported action DevActionType_NONE", exceptionOf("devUnid: 101"));
        assertEquals("reboot not supported", exceptionOf("devActionType: DevActionType_CONTROLLER_REBOOT"));
    }

    /**
     * Door 101 first gets a normal LOCKED (NO_ACCESS), then an emergency UNLOCKED on top
     * (HELD_UNLOCKED). Retracting the emergency falls back to NO_ACCESS, and retracting the normal
     * one leaves ACCESS_CONTROLLED. So each command reflects the highest-priority assertion still
     * held.
     */
    @Test
    public void policyAssertionsStackByPriorityPerDoor() throws Exception
    {
        start();
        final String locked = "policyAssertion { extDevAspectStatePolicyAssertion { doorMode { staticState: DoorModeStaticState_LOCKED } } }";
        final String unlocked = "policyAssertion { extDevAspectStatePolicyAssertion { doorMode { staticState: DoorModeStaticState_UNLOCKED } } }";
        assertEquals("", assertion(1, "devUnid: 101 state: true " + locked));
        assertEquals("", assertion(2, "devUnid: 101 state: true policyPriority: PolicyPriority_POLICY_EMERGENCY " + unlocked));
        assertEquals("", assertion(3, "devUnid: 101 state: false policyPriority: PolicyPriority_POLICY_EMERGENCY " + unlocked));
        assertEquals("", assertion(4, "devUnid: 101 state: false " + locked));
        assertEquals(Arrays.asList("door-front NO_ACCESS", "door-front HELD_UNLOCKED", "door-front NO_ACCESS", "door-front ACCESS_CONTROLLED"),
            commands);
        // The list is cleared so the fan-out check below sees only its own two commands.
        commands.clear();
        // a unid that is no served door fans out to every served door
        assertEquals("", assertion(5, "devUnid: 555 state: true " + locked));
        assertEquals(Arrays.asList("door-front NO_ACCESS", "door-back NO_ACCESS"), commands);
        // A request with no policyAssertion, and one whose assertion holds only a threat level,
        // are both answered with an exception rather than a command.
        assertTrue(assertion(6, "devUnid: 101 state: true").startsWith("assertion carries no"));
        assertTrue(assertion(7, "devUnid: 101 state: true policyAssertion { extDevAspectStatePolicyAssertion { threatLvl: 3 } }")
            .startsWith("no actionable door-mode"));
    }

    /**
     * A door state reported at time 1000, before any flow was started, is delivered once
     * START_CONTINUOUS arrives. After a devAll DB_QUERY is answered, the record for 101 is sent
     * again following the DB_QUERY_RESP.
     */
    @Test
    public void doorStatesFlowOnceStartedAndAgainAfterServingDoors() throws Exception
    {
        start();
        devStates.reportDoorStatus(101, new DoorSnapshot(true, false, false, false, false), 1000L);
        daemon.send("type: DEV_STATE_RECORD_CONTROL devStateRecordControl { devStateRecordFlowControl: DevStateRecordFlowControl_START_CONTINUOUS }");
        assertEquals(101, daemon.read(Type.DEV_STATE_RECORD).getDevStateRecord(0).getDevUnid());
        assertTrue(connection.awaitDevStateFlowStarted(1, TimeUnit.SECONDS));
        daemon.send("type: DB_QUERY dbQuery { devAll: true }");
        daemon.read(Type.DB_QUERY_RESP);
        assertEquals(101, daemon.read(Type.DEV_STATE_RECORD).getDevStateRecord(0).getDevUnid());
    }
}
