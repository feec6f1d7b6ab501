/*
 * The bridge's start. The station creates it with its settings (daemon host and port, the bridge's
 * name, keystore path and password) and what it hands over (its served doors, its AccessStore and
 * its DoorCommander), then runs it on a thread of its own. run() connects to the daemon and runs
 * one SpCoreConnection after another over the same collaborators, waiting a moment after each
 * session before it reconnects. The bridge carries out the controller reboot and factory reset,
 * and reportDoorStatus is how the station reports a door's status to the daemon.
 */
package z9.open.niagara;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import z9.open.niagara.access.AccessControlWriter;
import z9.open.niagara.access.AccessStore;
import z9.open.niagara.access.DoorInfo;
import z9.open.niagara.cmd.DoorCommander;
import z9.open.niagara.evt.DevStateUploader;
import z9.open.niagara.evt.DoorModeStatus;
import z9.open.niagara.evt.DoorSnapshot;
import z9.open.niagara.evt.EvtUploader;
import z9.open.niagara.identification.IdentificationHandler;
import z9.open.niagara.protocol.ControllerCommandHandler;
import z9.open.niagara.protocol.SpCoreConnection;
import z9.open.niagara.store.ControllerStore;
import z9.open.niagara.sync.DbQueryResponder;

/**
 * The bridge a station hosts: keeps one session with the daemon at a time, reconnecting when it ends.
 */
public final class SpCoreBridge implements Runnable, ControllerCommandHandler, AutoCloseable
{
    private static final Logger log = LoggerFactory.getLogger(SpCoreBridge.class);

    /** The wait between the end of a session, or a failed connect, and the next connect. */
    private static final long RECONNECT_WAIT_MILLIS = 1000;

    private final String host;
    private final int port;
    private final IdentificationHandler identification;
    private final DbQueryResponder queryResponder;
    private final AccessControlWriter writer;
    private final ControllerStore store;
    /** Both uploaders outlive a session, so unsent events and the last door states carry over. */
    private final EvtUploader evtUploader = new EvtUploader();
    private final DevStateUploader devStateUploader = new DevStateUploader();
    private final DoorCommander doorCommander;
    /** The live session, or null between sessions. */
    private volatile SpCoreConnection connection;
    private volatile boolean closed;

    /** Loads the keystore and creates the collaborators every session shares. */
    public SpCoreBridge(final String host, final int port, final String name, final String keystorePath, final char[] keystorePassword,
        final List<DoorInfo> doors, final AccessStore accessStore, final DoorCommander doorCommander)
        throws IOException, GeneralSecurityException
    {
        this.host = host;
        this.port = port;
        this.identification = new IdentificationHandler(name, keystorePath, keystorePassword);
        this.queryResponder = new DbQueryResponder(doors);
        this.writer = new AccessControlWriter(accessStore);
        this.store = new ControllerStore(writer, queryResponder);
        this.doorCommander = doorCommander;
    }

    /** Runs sessions with the daemon until {@link #close()}. */
    @Override
    public void run()
    {
        while (!closed)
        {
            try (Socket socket = new Socket(host, port))
            {
                connection = new SpCoreConnection(socket, identification, queryResponder, store, evtUploader, doorCommander,
                    devStateUploader);
                connection.setCommandHandler(this);
                log.info("connected to the daemon at {}:{}", host, port);
                if (!closed)
                {
                    connection.run();
                }
            }
            catch (final IOException e)
            {
                log.warn("session with the daemon at {}:{} failed: {}", host, port, e.toString());
            }
            connection = null;
            try
            {
                Thread.sleep(RECONNECT_WAIT_MILLIS);
            }
            catch (final InterruptedException e)
            {
                return;
            }
        }
    }

    /**
     * Reports a door's status: its door mode follows from the priority, strike and threat inputs as
     * {@link DoorModeStatus#of} rules, and a changed status goes to the daemon once its device-state flow is on.
     */
    public void reportDoorStatus(final int doorUnid, final DoorSnapshot snapshot, final Integer readerTypeOrdinal,
        final int activePriorityLevel, final boolean strikeUnlocked, final int threatLevel, final int scheduleLockdownThreatLevel)
        throws IOException
    {
        devStateUploader.reportDoorStatus(doorUnid, snapshot,
            DoorModeStatus.of(readerTypeOrdinal, activePriorityLevel, strikeUnlocked, threatLevel, scheduleLockdownThreatLevel), null,
            System.currentTimeMillis());
        final SpCoreConnection live = connection;
        if (live != null)
        {
            live.sendPendingDevStates();
        }
    }

    /** Ends the live session, so a fresh one starts. */
    @Override
    public void onControllerReboot() throws IOException
    {
        final SpCoreConnection live = connection;
        if (live != null)
        {
            log.info("closing the session with the daemon");
            live.close();
        }
    }

    /** Removes every record the bridge laid in the station, then ends the live session. */
    @Override
    public void onFactoryReset() throws IOException
    {
        log.info("factory reset: removing every record the bridge laid");
        writer.deleteAllHolders();
        writer.deleteAllCards();
        writer.deleteAllSchedules();
        writer.deleteAllHolidays();
        writer.deleteAllAccessRights();
        writer.deleteAllScheduledUnlocks();
        onControllerReboot();
    }

    /** Stops the sessions: ends the live one and connects no more. */
    @Override
    public void close() throws IOException
    {
        closed = true;
        onControllerReboot();
    }
}
