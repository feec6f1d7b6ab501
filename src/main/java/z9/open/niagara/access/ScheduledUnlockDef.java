/*
 * Carries one Scheduled Unlock policy of a door: the schedule it unlocks on (unid 0 for none) and
 * whether it waits for a first card.
 */
package z9.open.niagara.access;

/**
 * A door's Scheduled Unlock. Immutable.
 */
public final class ScheduledUnlockDef {

    private final int policyUnid;
    private final String doorNiagaraId;
    private final int scheduleUnid;
    private final boolean firstCardUnlock;

    public ScheduledUnlockDef(int policyUnid, String doorNiagaraId, int scheduleUnid, boolean firstCardUnlock) {
        this.policyUnid = policyUnid;
        this.doorNiagaraId = doorNiagaraId;
        this.scheduleUnid = scheduleUnid;
        this.firstCardUnlock = firstCardUnlock;
    }

    public int getPolicyUnid() { return policyUnid; }
    public String getDoorNiagaraId() { return doorNiagaraId; }
    public int getScheduleUnid() { return scheduleUnid; }
    public boolean isFirstCardUnlock() { return firstCardUnlock; }
}
