/*
 * Starts the bridge as the station does, against a loopback daemon played by the test.
 */
package z9.open.niagara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.station.InMemoryAccessStore;
import z9.open.niagara.access.DoorInfo;
import z9.open.niagara.cmd.DoorCommander;
import z9.open.niagara.cmd.DoorModeCommand;
import z9.open.niagara.evt.DoorSnapshot;
import z9.spcore.proto.SpCoreProto.SpCoreMessage.Type;
import z9.spcore.proto.SpCoreProtoData.DevStateRecord;
import z9.spcore.proto.SpCoreProtoEnums.DoorModeStaticState;

public class SpCoreBridgeTest
{
    private final InMemoryAccessStore accessStore = new InMemoryAccessStore();
    private ServerSocket server;
    private SpCoreBridge bridge;
    private DaemonPeer daemon;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port, and the loopback address keeps the socket
        // local. The bridge connects out to this server, so the test plays the daemon on the
        // accepting side.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Bounds accept, here and after each reconnect, so a bridge that never connects fails the
        // test instead of hanging it.
        server.setSoTimeout(10000);
        // Builds the bridge against the test's server socket, with one served door of unid 101 and
        // a keystore loaded from the test stubs. The door commander does nothing, because these
        // tests check only the messages on the wire and the store.
        bridge = new SpCoreBridge("localhost", server.getLocalPort(), "bridge", "stubs/bridge.p12", "changeit".toCharArray(),
            Arrays.asList(new DoorInfo(101, "door-front", "Front Door")), accessStore, new DoorCommander()
            {
                @Override
                public void setDoorMode(final String doorNiagaraId, final DoorModeCommand mode)
                {
                }

                @Override
                public void momentaryUnlock(final String doorNiagaraId, final int seconds)
                {
                }
            });
        // The bridge runs on its own daemon thread, so a bridge left running cannot keep the test
        // JVM alive.
        final Thread thread = new Thread(bridge);
        thread.setDaemon(true);
        thread.start();
        // Blocks until the bridge has connected; the peer then reads with its own five-second
        // timeout.
        daemon = new DaemonPeer(server.accept());
    }

    @After
    public void tearDown() throws Exception
    {
        bridge.close();
        daemon.close();
        server.close();
    }

    @Test
    public void startConnectsAndAnswersTheChallengeWithAVerifiableSignature() throws Exception
    {
        // identify is true only when the bridge's signed answer verifies against its certificate.
        // The PING round trip then shows that the session still answers after identification.
        assertTrue(daemon.identify());
        daemon.send("type: PING");
        daemon.read(Type.PING);
    }

    @Test
    public void reportedDoorStatusReachesTheDaemonOnceTheFlowStarts() throws Exception
    {
        daemon.identify();
        // Starts the continuous state flow. Waiting for the PING reply before reporting gives the
        // bridge time to handle the START first.
        daemon.send("type: DEV_STATE_RECORD_CONTROL devStateRecordControl { devStateRecordFlowControl: DevStateRecordFlowControl_START_CONTINUOUS }");
        daemon.send("type: PING");
        daemon.read(Type.PING);
        bridge.reportDoorStatus(101, new DoorSnapshot(true, true, false, false, false), 1, 16, true, -1, -1);
        // read skips other message types until a DEV_STATE_RECORD arrives; only its first record
        // is checked.
        final DevStateRecord rec = daemon.read(Type.DEV_STATE_RECORD).getDevStateRecord(0);
        assertEquals(101, rec.getDevUnid());
        assertEquals(DoorModeStaticState.DoorModeStaticState_UNLOCKED,
            rec.getDevState().getDevAspectStates(0).getValue().getDoorMode().getStaticState());
    }

    @Test
    public void rebootStartsANewSession() throws Exception
    {
        daemon.identify();
        daemon.send("type: DEV_ACTION_REQ devActionReq { requestId: 1 devActionType: DevActionType_CONTROLLER_REBOOT }");
        // An empty exception string is the protobuf default, so it means the reboot was accepted
        // without error.
        assertEquals("", daemon.read(Type.DEV_ACTION_RESP).getDevActionResp().getException());
        daemon.close();
        // After a reboot the bridge connects again, and the new session must pass identification
        // again.
        daemon = new DaemonPeer(server.accept());
        assertTrue(daemon.identify());
    }

    @Test
    public void factoryResetRemovesTheBridgesRecordsAndStartsANewSession() throws Exception
    {
        daemon.identify();
        // Sends one record of each kind: schedule 11, holiday 21, Priv 31 with an element on door
        // 101, holder 41, card 51, and door 101 with scheduled unlock 61.
        daemon.send("type: DB_CHANGE dbChange { requestId: 1 sched { unid: 11 } hol { unid: 21 } priv { unid: 31 elements { unid: 311 devUnid: 101 } }"
            + " credHolder { unid: 41 enabled: true privUnids: 31 } cred { unid: 51 credHolderUnid: 41 } dev { unid: 101 scheduledUnlocks { unid: 61 } } }");
        daemon.read(Type.DB_CHANGE_RESP);
        // The one scheduled unlock shows that the change reached the store before the reset.
        assertEquals(1, accessStore.scheduledUnlocks.size());
        daemon.send("type: DEV_ACTION_REQ devActionReq { requestId: 2 devActionType: DevActionType_CONTROLLER_FACTORY_RESET }");
        daemon.read(Type.DEV_ACTION_RESP);
        daemon.close();
        daemon = new DaemonPeer(server.accept());
        // The check runs only after the bridge's new connection has been accepted, and each
        // collection filled by the DB_CHANGE must be empty by then.
        assertTrue(accessStore.persons.isEmpty() && accessStore.badges.isEmpty() && accessStore.schedules.isEmpty()
            && accessStore.holidays.isEmpty() && accessStore.rights.isEmpty() && accessStore.scheduledUnlocks.isEmpty());
    }
}
