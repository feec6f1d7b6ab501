/*
 * Sets the contract between the reconcile and Niagara storage: one upsert, one delete and one
 * delete-all per record kind, plus Door settings and an apply window. Every write method may throw
 * any Exception, so callers handle failures per call. The lifecycle defaults and formatStoreSink
 * declare no exception and, unless overridden, do nothing or return null. Records are named by
 * their unids, or by a Door id string for Door calls.
 */
package z9.open.niagara.access;

import java.util.List;

import z9.open.niagara.store.Z9LocalStore;

/**
 * The Niagara storage-write surface the reconcile calls. Each record type has an upsert,
 * a delete and a delete-all method.
 */
public interface NiagaraWriter {

    // ---- credential holder -> Niagara Person, with its priv grants and Personal Access rights
    void upsertHolder(CredHolderDef dto, List<Integer> boundPrivUnids,
                      List<PersonalAccessDef> personalAccess) throws Exception;
    /**
     * Takes only the unid, so an implementation must rebuild the same key upsertHolder used.
     */
    void deleteHolder(int holderUnid) throws Exception;
    /** Bulk clean: drop every Person this writer created. */
    void deleteAllHolders() throws Exception;

    // ---- credential card -> Badge on its holder's Person ----
    void upsertCard(CardDef dto) throws Exception;
    /**
     * Cards are deleted by credential unid, not by badge number.
     */
    void deleteCard(int credUnid) throws Exception;
    /** Bulk clean: delete every Badge this writer created. */
    void deleteAllCards() throws Exception;

    // ---- schedule -------------------------------------------------------------------------
    void upsertSchedule(ScheduleDef dto) throws Exception;
    void deleteSchedule(int unid) throws Exception;
    void deleteAllSchedules() throws Exception;

    // ---- holiday ----
    void upsertHoliday(HolidayDef dto) throws Exception;
    void deleteHoliday(int holId) throws Exception;
    void deleteAllHolidays() throws Exception;

    // ---- priv -> Access Right records, reconciled to the latest element set ----
    void upsertPrivRights(int privUnid, List<AccessRightDef> elements) throws Exception;
    void deletePriv(int privUnid) throws Exception;
    /** Bulk clean: delete every Access Right this writer created. */
    void deleteAllAccessRights() throws Exception;

    // ---- Door Scheduled Unlock (DOOR_POLICY) ----
    void upsertDoorScheduledUnlocks(String doorNiagaraId, List<ScheduledUnlockDef> scheduledUnlocks) throws Exception;
    /** Remove every Scheduled Unlock rooted at this Door. */
    void deleteDoorScheduledUnlocks(String doorNiagaraId) throws Exception;
    /** Set a Door's exemption from lockdown. */
    void setDoorLockdownExempt(String doorNiagaraId, boolean exempt) throws Exception;

    /** Remove every Door Scheduled Unlock this writer created. */
    void deleteAllScheduledUnlocks() throws Exception;

    /** Reconcile a Door's position and lock event history. */
    void reconcileDoorEventHistory(String doorNiagaraId, boolean positionHistory,
                                   boolean lockHistory) throws Exception;

    // ---- apply window --------------------------------------------------------------------

    /** Open an apply window. A writer with no batching no-ops. */
    default void beginApply() {
    }

    /** Close an apply window. */
    default void endApply() {
    }

    // Persistence sink; null when none is attached.
    default Z9LocalStore.PersistenceSink formatStoreSink() {
        // AccessControlWriter overrides this to forward its store's sink.
        return null;
    }
}
