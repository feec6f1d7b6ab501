/*
 * Walks the door-mode ladder: lockdown, no-access, the configured mode, then the strike.
 */
package z9.open.niagara.evt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z9.open.niagara.access.ThreatMode;
import z9.spcore.proto.SpCoreProtoData.DoorMode;
import z9.spcore.proto.SpCoreProtoEnums.DoorModeStaticState;

public class DoorModeStatusTest {

    private static void assertMode(DoorModeStaticState state, boolean emergency, DoorMode mode) {
        assertEquals(state, mode.getStaticState());
        assertEquals(emergency, mode.getEmergency());
    }

    @Test
    public void threatLadderThenConfiguredModeThenStrike() {
        // With 3 and 3 as the last two arguments the result is LOCKED with emergency set.
        assertMode(DoorModeStaticState.DoorModeStaticState_LOCKED, true, DoorModeStatus.of(1, 12, true, 3, 3));
        assertMode(DoorModeStaticState.DoorModeStaticState_UNLOCKED, false, DoorModeStatus.of(1, 10, true, 5, 3));
        // With 1 as the fourth argument, the second argument decides: 15 gives LOCKED and 13 gives
        // UNLOCKED.
        assertMode(DoorModeStaticState.DoorModeStaticState_LOCKED, false, DoorModeStatus.of(1, 15, true, 1, 3));
        assertMode(DoorModeStaticState.DoorModeStaticState_UNLOCKED, false, DoorModeStatus.of(1, 13, true, 1, 3));
        assertMode(DoorModeStaticState.DoorModeStaticState_ACCESS_CONTROLLED, false, DoorModeStatus.of(1, 17, true, -1, 3));
        // A null first argument yields no door mode at all.
        assertNull(DoorModeStatus.of(null, 17, true, 0, 3));
        // Both -1 and 0 count as NORMAL against 3.
        assertTrue(DoorModeStatus.threatMode(-1, 3) == ThreatMode.NORMAL && DoorModeStatus.threatMode(0, 3) == ThreatMode.NORMAL);
    }
}
