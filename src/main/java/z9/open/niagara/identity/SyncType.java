/*
 * Names the kinds of record the bridge keys in the station, so the same unid of two kinds gives
 * two different keys.
 */
package z9.open.niagara.identity;

/**
 * The record kinds a {@link SyncId} is built for.
 */
public enum SyncType
{
    CRED_HOLDER,
    SCHED,
    ACCESS_RIGHT_ELEMENT,
    PERSONAL_ACCESS,
    SCHEDULED_UNLOCK
}
