/*
 * Carries one credential holder as the writer stores it on a Person: names, PIN, enabled and the
 * two lockdown exemptions.
 */
package z9.open.niagara.access;

/**
 * A credential holder. Immutable.
 */
public final class CredHolderDef {

    /**
     * The holder's unid, copied from the CredHolder message by ControllerStore.apply; the same
     * value is what deleteHolder receives when that holder is later deleted.
     */
    private final int unid;
    private final String first;
    private final String middle;
    private final String last;
    private final String pin;
    private final boolean enabled;
    /**
     * Both exemption flags are stored as given, one independent of the other; the writer decides
     * what each one means on the Person.
     */
    private final boolean staticStateLockedExempt;
    private final boolean emergencyStaticStateLockedExempt;

    /**
     * Stores every argument unchecked, including null or empty name parts and PIN; ControllerStore
     * builds one only for a CredHolder not flagged deleted.
     */
    public CredHolderDef(int unid, String first, String middle, String last, String pin, boolean enabled,
                         boolean staticStateLockedExempt, boolean emergencyStaticStateLockedExempt) {
        this.unid = unid;
        this.first = first;
        this.middle = middle;
        this.last = last;
        this.pin = pin;
        this.enabled = enabled;
        this.staticStateLockedExempt = staticStateLockedExempt;
        this.emergencyStaticStateLockedExempt = emergencyStaticStateLockedExempt;
    }

    public int getUnid() { return unid; }
    public String getFirst() { return first; }
    public String getMiddle() { return middle; }
    public String getLast() { return last; }
    /**
     * Returns the PIN exactly as it arrived in the DB_CHANGE, with no trimming or formatting.
     */
    public String getPin() { return pin; }
    public boolean isEnabled() { return enabled; }
    public boolean isStaticStateLockedExempt() { return staticStateLockedExempt; }
    public boolean isEmergencyStaticStateLockedExempt() { return emergencyStaticStateLockedExempt; }
}
