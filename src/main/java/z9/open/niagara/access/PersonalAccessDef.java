/*
 * Carries one Personal Access binding of a holder: a right to one door, on a schedule or on none
 * (schedule unid 0).
 */
package z9.open.niagara.access;

/**
 * A holder's Personal Access binding. Immutable.
 */
public final class PersonalAccessDef {

    private final int bindingUnid;
    private final String name;
    private final int scheduleUnid;
    private final String doorNiagaraId;

    public PersonalAccessDef(int bindingUnid, String name, int scheduleUnid, String doorNiagaraId) {
        this.bindingUnid = bindingUnid;
        this.name = name;
        this.scheduleUnid = scheduleUnid;
        this.doorNiagaraId = doorNiagaraId;
    }

    public int getBindingUnid() { return bindingUnid; }
    public String getName() { return name; }
    public boolean hasSchedule() { return scheduleUnid > 0; }
    public int getScheduleUnid() { return scheduleUnid; }
    public String getDoorNiagaraId() { return doorNiagaraId; }
}
