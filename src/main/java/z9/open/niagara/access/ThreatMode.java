/*
 * The three threat modes a door can be under, each with its threat level; NORMAL's level is the
 * one at or below which no threat applies.
 */
package z9.open.niagara.access;

/**
 * A door's effective threat mode.
 */
public enum ThreatMode {
    NORMAL(0),
    NO_ACCESS(1),
    LOCKDOWN(2);

    private final int level;

    ThreatMode(int level) {
        this.level = level;
    }

    /** The threat level of this mode. */
    public int level() { return level; }
}
