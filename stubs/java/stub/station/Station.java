/*
 * Stand-in for the Niagara station that hosts the bridge: it plays the host's part and no more. It
 * reads its settings file, registers a history service, keeps its access records in an
 * InMemoryAccessStore, drives its doors through a DoorCommander that logs each command, keeps each
 * door's mode and reports the door's new status, starts the bridge and reports each door once.
 */
package stub.station;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.baja.history.BHistoryService;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import z9.open.niagara.SpCoreBridge;
import z9.open.niagara.access.DoorInfo;
import z9.open.niagara.cmd.DoorCommander;
import z9.open.niagara.cmd.DoorModeCommand;
import z9.open.niagara.evt.DoorSnapshot;

/**
 * Runs the station stand-in: {@code Station <settings file>}.
 */
public final class Station implements DoorCommander
{
    private static final Logger log = LoggerFactory.getLogger(Station.class);

    /** The station's lockdown threshold: a threat level at or above it locks its doors down. */
    private static final int LOCKDOWN_THREAT_LEVEL = 2;

    private final Map<String, DoorInfo> doors = new HashMap<>();
    private final Map<String, Integer> readerTypes = new HashMap<>();
    private final Map<String, DoorModeCommand> modes = new HashMap<>();
    private SpCoreBridge bridge;

    public static void main(final String[] args) throws Exception
    {
        final Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0]))
        {
            settings.load(in);
        }
        final BStation host = new BStation();
        host.addService(BHistoryService.TYPE, new BHistoryService());
        Sys.setStation(host);

        final Station station = new Station();
        final List<DoorInfo> served = new ArrayList<>();
        // door.N = unid, Niagara id, name, reader type ordinal
        for (int n = 1; settings.getProperty("door." + n) != null; n++)
        {
            final String[] f = settings.getProperty("door." + n).split(",");
            final DoorInfo door = new DoorInfo(Integer.parseInt(f[0].trim()), f[1].trim(), f[2].trim());
            served.add(door);
            station.doors.put(door.getNiagaraId(), door);
            station.readerTypes.put(door.getNiagaraId(), Integer.valueOf(f[3].trim()));
            station.modes.put(door.getNiagaraId(), DoorModeCommand.ACCESS_CONTROLLED);
        }
        station.bridge = new SpCoreBridge(settings.getProperty("daemon.host"), Integer.parseInt(settings.getProperty("daemon.port")),
            settings.getProperty("bridge.name"), settings.getProperty("keystore.path"),
            settings.getProperty("keystore.password").toCharArray(), served, new InMemoryAccessStore(), station);
        new Thread(station.bridge, "bridge").start();
        for (final DoorInfo door : served)
        {
            station.report(door.getNiagaraId());
        }
    }

    @Override
    public void setDoorMode(final String doorNiagaraId, final DoorModeCommand mode) throws Exception
    {
        log.info("station: door {} -> mode {}", doorNiagaraId, mode);
        modes.put(doorNiagaraId, mode);
        report(doorNiagaraId);
    }

    @Override
    public void momentaryUnlock(final String doorNiagaraId, final int seconds)
    {
        log.info("station: door {} momentary unlock ({})", doorNiagaraId, seconds == 0 ? "door's own unlock time" : seconds + " s");
    }

    /**
     * Reports the door's status for its mode: a held mode overrides the door's schedule at priority
     * 16, no-access and lockdown raise the door's threat level, and otherwise the door runs on its
     * schedule at priority 17.
     */
    private void report(final String doorNiagaraId) throws IOException
    {
        final DoorModeCommand mode = modes.get(doorNiagaraId);
        final boolean held = mode == DoorModeCommand.HELD_UNLOCKED || mode == DoorModeCommand.NO_ACCESS || mode == DoorModeCommand.LOCKDOWN;
        final int threat = mode == DoorModeCommand.LOCKDOWN ? LOCKDOWN_THREAT_LEVEL : mode == DoorModeCommand.NO_ACCESS ? 1 : 0;
        final boolean unlocked = mode == DoorModeCommand.HELD_UNLOCKED;
        bridge.reportDoorStatus(doors.get(doorNiagaraId).getUnid(), new DoorSnapshot(true, unlocked, false, false, false),
            readerTypes.get(doorNiagaraId), held ? 16 : 17, unlocked, threat, LOCKDOWN_THREAT_LEVEL);
    }
}
