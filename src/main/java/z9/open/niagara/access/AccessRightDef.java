/*
 * Carries one element of a Priv: a right to one door, on a schedule or on none (schedule unid 0).
 */
package z9.open.niagara.access;

/**
 * One Priv element. Immutable.
 */
public final class AccessRightDef {

    private final int elementUnid;
    private final String name;
    private final int scheduleUnid;
    private final String doorNiagaraId;

    public AccessRightDef(int elementUnid, String name, int scheduleUnid, String doorNiagaraId) {
        this.elementUnid = elementUnid;
        this.name = name;
        this.scheduleUnid = scheduleUnid;
        this.doorNiagaraId = doorNiagaraId;
    }

    public int getElementUnid() { return elementUnid; }
    public String getName() { return name; }
    public boolean hasSchedule() { return scheduleUnid > 0; }
    public int getScheduleUnid() { return scheduleUnid; }
    public String getDoorNiagaraId() { return doorNiagaraId; }
}
