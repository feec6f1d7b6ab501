/*
 * Gives the door mode a door runs in when no override holds it: access-controlled, whatever reader
 * type the door has.
 */
package z9.open.niagara.access;

import z9.spcore.proto.SpCoreProtoData;
import z9.spcore.proto.SpCoreProtoEnums;

/**
 * The door's configured mode per reader type.
 */
public final class DoorHardwareConfig {

    private DoorHardwareConfig() {
        // static utility
    }

    /** The door's access-controlled mode for the reader type with this ordinal. */
    public static SpCoreProtoData.DoorMode doorMode(int readerTypeOrdinal) {
        return SpCoreProtoData.DoorMode.newBuilder()
                .setStaticState(SpCoreProtoEnums.DoorModeStaticState.DoorModeStaticState_ACCESS_CONTROLLED)
                .build();
    }
}
