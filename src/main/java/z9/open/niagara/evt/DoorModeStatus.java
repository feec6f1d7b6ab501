/*
 * Chooses the door mode to report from the active priority level, the strike state, the reader
 * type and two threat inputs. threatMode collapses the threat level and lockdown threshold into
 * NORMAL, NO_ACCESS or LOCKDOWN, and of then walks a fixed ladder. Lockdown forces locked with
 * emergency at priority 12 or higher, and no-access forces plain locked at 15 or higher. Priority
 * 17 returns the reader type's configured mode, and every other case builds a static locked or
 * unlocked mode.
 */
package z9.open.niagara.evt;

import z9.open.niagara.access.DoorHardwareConfig;
import z9.open.niagara.access.ThreatMode;
import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoEnums;

/**
 * The pure door-mode / threat-priority policy.
 *
 * <p>{@link #threatMode} derives the effective threat mode from the threat level
 * and the schedule lockdown threshold. {@link #of} forces a locked door mode for a
 * lockdown (priority 12 and below, with the emergency flag) or no-access (priority
 * 15 and below) threat; otherwise the configured door mode applies at the fallback
 * priority, or a static locked/unlocked mode from the strike state.
 */
public final class DoorModeStatus {

    // ---- Priority levels ----

    /** priority 12 — lockdown (threat at/above the schedule-lockdown threshold). */
    static final int PRIORITY_THREAT_LOCK = 12;
    /** priority 15 — no-access (threat above NORMAL, below the lockdown threshold). */
    static final int PRIORITY_GRANT = 15;
    /** priority 17 — the static-mode fallback. */
    static final int PRIORITY_FALLBACK = 17;

    /** Sentinel for a threat field that isn't wired. */
    private static final int NOT_WIRED = -1;

    private DoorModeStatus() {
        // static utility
    }

    /**
     * Derives the effective threat mode from the threat fields. Either field
     * unwired yields {@link ThreatMode#NORMAL}.
     */
    static ThreatMode threatMode(int threatLevel, int scheduleLockdownThreatLevel) {
        // Unwired / unknown -> NORMAL, so an un-mapped door never locks down.
        if (threatLevel == NOT_WIRED || scheduleLockdownThreatLevel == NOT_WIRED) {
            return ThreatMode.NORMAL;
        }
        // Equality counts as lockdown: level 3 with threshold 3 gives LOCKDOWN, as does level 5
        // with threshold 3.
        if (threatLevel >= scheduleLockdownThreatLevel) {
            return ThreatMode.LOCKDOWN;
        }
        // Below the threshold, any level above NORMAL's own level is NO_ACCESS, and NORMAL's level
        // or lower stays NORMAL.
        return (threatLevel > ThreatMode.NORMAL.level()) ? ThreatMode.NO_ACCESS : ThreatMode.NORMAL;
    }

    /**
     * The pure mode selection: the threat-priority ladder first (lockdown /
     * no-access), then at the {@link #PRIORITY_FALLBACK} priority the configured
     * door mode for the reader type, otherwise a static mode built from
     * {@code strikeUnlocked}. Returns {@code null} only at the fallback priority
     * when the reader type is unknown.
     */
    public static SpCoreProtoData.DoorMode of(Integer readerTypeOrdinal,
            int activePriorityLevel, boolean strikeUnlocked,
            int threatLevel, int scheduleLockdownThreatLevel) {
        final ThreatMode threat = threatMode(threatLevel, scheduleLockdownThreatLevel);
        // The comparison is numeric, so active priorities 12 through 17 all yield to a lockdown,
        // while an active priority of 10 does not and falls through to the static mode below.
        if (threat == ThreatMode.LOCKDOWN && activePriorityLevel >= PRIORITY_THREAT_LOCK) {
            return locked(true);    // Locked + emergency
        }
        // No-access is weaker: at active priority 13 a NO_ACCESS threat does not lock, and the
        // door keeps its static mode from the strike.
        if (threat == ThreatMode.NO_ACCESS && activePriorityLevel >= PRIORITY_GRANT) {
            return locked(false);   // Locked (no-access)
        }
        // At the fallback priority the reader type's configured door mode applies.
        if (activePriorityLevel == PRIORITY_FALLBACK) {
            // This is the only null result; any known reader type gets its mode from
            // DoorHardwareConfig.
            return (readerTypeOrdinal == null) ? null
                    : DoorHardwareConfig.doorMode(readerTypeOrdinal);
        }
        // Reached for every priority other than 17 that the threat ladder did not claim, for
        // example 16 with a NORMAL threat.
        return SpCoreProtoData.DoorMode.newBuilder()
                .setStaticState(strikeUnlocked
                        ? SpCoreProtoEnums.DoorModeStaticState.DoorModeStaticState_UNLOCKED
                        : SpCoreProtoEnums.DoorModeStaticState.DoorModeStaticState_LOCKED)
                .build();
    }

    /** A locked door mode, optionally with the {@code emergency} flag (lockdown). */
    private static SpCoreProtoData.DoorMode locked(boolean emergency) {
        SpCoreProtoData.DoorMode.Builder m = SpCoreProtoData.DoorMode.newBuilder()
                .setStaticState(SpCoreProtoEnums.DoorModeStaticState.DoorModeStaticState_LOCKED);
        if (emergency) {
            m.setEmergency(true);
        }
        return m.build();
    }
}
