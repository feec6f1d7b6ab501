/*
 * The station's side of door commands: the bridge names a door by its Niagara id and the station
 * drives the door. A failure is thrown back, and the bridge reports it as the request's exception.
 */
package z9.open.niagara.cmd;

/**
 * Drives the station's doors; the hosting station implements it.
 */
public interface DoorCommander
{
    /** Commands the door into {@code mode}. */
    void setDoorMode(String doorNiagaraId, DoorModeCommand mode) throws Exception;

    /** Pulses the door's strike for {@code seconds}, or for the door's own unlock time when 0. */
    void momentaryUnlock(String doorNiagaraId, int seconds) throws Exception;
}
