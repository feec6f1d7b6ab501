/*
 * Names one door the station serves to the daemon: the daemon's unid for it, the station's own id
 * for it, and its display name.
 */
package z9.open.niagara.access;

/**
 * One served door. Immutable.
 */
public final class DoorInfo {

    private final int unid;
    private final String niagaraId;
    private final String name;

    public DoorInfo(int unid, String niagaraId, String name) {
        this.unid = unid;
        this.niagaraId = niagaraId;
        this.name = name;
    }

    public int getUnid() { return unid; }
    public String getNiagaraId() { return niagaraId; }
    public String getName() { return name; }
}
