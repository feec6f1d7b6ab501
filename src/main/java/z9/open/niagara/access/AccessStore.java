/*
 * Declares every operation the writer needs against the Niagara database: Persons with Badges,
 * Schedules and Holidays, Access Rights with their Person grants, Door Scheduled Unlocks, door and
 * lockdown settings, and per-Priv anchor rights. Most records are looked up by UUID keys the
 * caller builds. Badges are found by credential unid, Holidays by holiday id and door settings by
 * the Door's Niagara id. The deleteOur methods clear only records this bridge laid, while the
 * grant and right queries feed the diffs in AccessControlWriter. A right belongs to a Priv, is
 * Personal, or is a Priv's anchor, which carries grants for a Priv that has no rights of its own.
 */
package z9.open.niagara.access;

import java.util.List;
import java.util.UUID;

import z9.open.niagara.store.Z9LocalStore;

/**
 * The Niagara-side surface the {@link AccessControlWriter} reads and writes.
 *
 * <p>Keys are UUIDs derived via the {@link z9.open.niagara.identity.SyncId} synthetic scheme.
 * {@link #beginApply()} / {@link #endApply()} bracket an apply run; {@link #formatStoreSink()}
 * exposes the persistence sink, if any.
 */
public interface AccessStore {

    // ---- persons + badges ---------------------------------------------------------------

    /** True iff a Person exists under the key. */
    boolean personExists(UUID personKey);

    /** Create/replace a Person. */
    void putPerson(UUID personKey, String first, String middle, String last,
                   String pin, boolean enabled);

    /** Remove a Person. */
    void deletePerson(UUID personKey);

    /** Drop every Person this bridge laid. */
    void deleteOurPersons();

    /**
     * Create/replace one Badge under its owner Person, with its validity window in epoch
     * millis, the credential unid, the card format unid and the card format.
     */
    void putBadge(String badgeNum, int facilityCode, UUID ownerPersonKey,
                  boolean enabled, long effectiveMillis, long expiresMillis,
                  int credUnid, int cardFormatUnid, WiegandFormatDef format);

    /** Remove the Badge stored for a credential unid. */
    void deleteBadgeForCred(int credUnid);

    /** Drop every Badge this bridge laid. */
    void deleteOurBadges();

    // ---- schedules / holidays, rights, grants, scheduled unlocks --------------------------

    /** True iff a Schedule exists under the key. */
    boolean scheduleExists(UUID schedKey);

    /** Create/replace one Schedule with its name, weekly intervals and holiday behavior. */
    void putSchedule(UUID schedKey, String name,
                     List<ScheduleDef.WeeklyInterval> intervals, boolean closesOnHolidays);

    /** Store a deny-all placeholder Schedule for a schedule not yet replicated. */
    void putDenyAllSchedulePlaceholder(UUID schedKey);

    /** Remove a Schedule. */
    void deleteSchedule(UUID schedKey);

    /** Drop every Schedule this bridge laid. */
    void deleteOurSchedules();

    /** Store one Holiday with its recurrence fields. */
    void upsertHoliday(int holidayId, int year, int month, int day,
                       int numDays, boolean repeat, int numYears);

    /**
     * Holidays are addressed by their plain int id, matching upsertHoliday, not by a synthetic
     * key.
     */
    void deleteHoliday(int holidayId);

    /**
     * Unlike the deleteOur methods, this name does not limit the delete to records this bridge
     * laid. The writer's deleteAllHolidays forwards to it unchanged.
     */
    void deleteAllHolidays();

    /** Store one Access Right element under its Priv. */
    void putRight(UUID rightKey, String name, int privUnid,
                  UUID schedKey, String doorNiagaraId);

    /** Store a Personal access right, granted only to its holder. */
    void putPersonalRight(UUID rightKey, String name, UUID schedKey,
                          String doorNiagaraId);

    /** The keys of every Access Right stored for a Priv. */
    List<UUID> rightKeysForPriv(int privUnid);

    /** Remove one stored Access Right. */
    void deleteRight(UUID rightKey);

    /** Remove every Access Right stored for a Priv. */
    void deleteRightsForPriv(int privUnid);

    /** Drop every Access Right this bridge laid. */
    void deleteOurRights();

    /** Remove foreign access records and report how many of each kind were removed. */
    ForeignPurgeCounts purgeForeignAccessRecords();

    /** Grant an Access Right to a Person. */
    void addGrant(UUID personKey, UUID rightKey);

    /** Revoke one grant. */
    void removeGrant(UUID personKey, UUID rightKey);

    /** The Access Rights granted to a Person. */
    List<UUID> rightsGrantedToPerson(UUID personKey);

    /** The Persons granted an Access Right. */
    List<UUID> personsGrantedRight(UUID rightKey);

    /** The Priv unid an Access Right belongs to, or 0 when it belongs to none. */
    int privOfRight(UUID rightKey);

    /** Store one Scheduled Unlock rooted at its Door. */
    void putScheduledUnlock(UUID policyKey, String doorNiagaraId, UUID schedKey,
                     boolean firstCardUnlock);

    /** The Scheduled Unlock keys currently rooted at a Door. */
    List<UUID> scheduledUnlockKeysForDoor(String doorNiagaraId);

    /** Remove one Scheduled Unlock. */
    void deleteScheduledUnlock(UUID policyKey);

    /** Drop every Scheduled Unlock this bridge laid. */
    void deleteOurScheduledUnlocks();

    // ---- threat / lockdown / door settings ------------------------------------------------

    /** Set a door's threat mode. */
    void setDoorThreatMode(String doorNiagaraId, ThreatMode threatMode);

    /** Reconcile the threat infrastructure for the listed doors. */
    void reconcileThreatInfrastructure(List<String> doorNiagaraIds);

    /** Set a Person's two lockdown exemptions. */
    void setPersonLockdownExempt(UUID personKey, boolean staticStateLockedExempt,
                          boolean emergencyStaticStateLockedExempt);

    /** Set a door's exemption from lockdown. */
    void setDoorLockdownExempt(String doorNiagaraId, boolean exempt);

    /** Reconcile a door's position and lock event history. */
    void reconcileDoorEventHistory(String doorNiagaraId, boolean positionHistory,
                                    boolean lockHistory);

    /** Set a door's schedule override. */
    void setDoorScheduleOverride(String doorNiagaraId, boolean monitorOnly);

    // ---- Access Anchors -------------------------------------------------------------------

    /** The anchor right key for a Priv. */
    UUID anchorKey(int privUnid);

    /** True iff an anchor right exists for the Priv. */
    boolean anchorExists(int privUnid);

    /** Create the anchor right for a Priv that has no rights of its own. */
    void ensureAnchorRight(int privUnid);

    /** Remove the anchor right for a Priv. */
    void deleteAnchorRight(int privUnid);

    /** The Persons granted a Priv's anchor right. */
    List<UUID> personsGrantedAnchor(int privUnid);

    // ---- lifecycle -----------------------------------------------------------------------

    /** Open an apply run. */
    default void beginApply() {
    }

    /** Close an apply run. */
    default void endApply() {
    }

    /** The persistence sink, or null when none is attached. */
    default Z9LocalStore.PersistenceSink formatStoreSink() {
        // The default lets a store with no persistence leave this method out. AccessControlWriter
        // returns this value unchanged from its own formatStoreSink.
        return null;
    }
}
