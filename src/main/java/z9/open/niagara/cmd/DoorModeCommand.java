/*
 * The door modes the bridge can command a door into. ACCESS_CONTROLLED returns the door to its own
 * schedule; ACCESS_CONTROLLED_ASSERT holds it access-controlled as an override.
 */
package z9.open.niagara.cmd;

/**
 * A commandable door mode.
 */
public enum DoorModeCommand
{
    ACCESS_CONTROLLED,
    ACCESS_CONTROLLED_ASSERT,
    HELD_UNLOCKED,
    NO_ACCESS,
    LOCKDOWN
}
