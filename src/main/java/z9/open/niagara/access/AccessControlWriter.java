/*
 * Applies portable access-control definitions to the Niagara side by turning each NiagaraWriter
 * call into one or more AccessStore calls; the store is the only state it holds. Every record is
 * addressed by a key built from its unid and a SyncType, so an upsert for the same unid reaches
 * the same record again. Holder upserts diff the Person's current grants against the wanted Priv
 * set. Priv upserts rewrite a Priv's rights and carry its grantees over, and Scheduled Unlocks are
 * replaced per Door. A schedule referenced before it is stored gets a deny-all placeholder under
 * the same key that a later upsertSchedule writes over.
 */
package z9.open.niagara.access;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import z9.open.niagara.identity.SyncId;
import z9.open.niagara.identity.SyncType;
import z9.open.niagara.store.Z9LocalStore;

/**
 * {@link NiagaraWriter} that translates each portable call into the matching
 * {@link AccessStore} call.
 *
 * <p>All entity UUIDs are {@link SyncId#synthetic(SyncType, int)} for stable re-runs.
 */
public final class AccessControlWriter implements NiagaraWriter {

    /**
     * Only upsertCard logs, to report a card skipped for lacking a holder.
     */
    private static final Logger log = LoggerFactory.getLogger(AccessControlWriter.class);

    /** The Niagara-side read/write seam, supplied by the hosting bridge. */
    private final AccessStore store;

    /**
     * The writer keeps no state of its own. Every read and write goes through this store, so the
     * grant diffs below see what the store reports at call time.
     */
    public AccessControlWriter(AccessStore store) {
        this.store = store;
    }

    // ---- key factories -------------------------------------------------------------------

    private static UUID personKey(int holderUnid) { return SyncId.synthetic(SyncType.CRED_HOLDER, holderUnid); }
    /**
     * Each factory pairs a unid with its own SyncType, so schedule 4 and right element 4 are
     * passed to synthetic as different kinds. Person, schedule, right, personal and unlock keys
     * below are built only through these.
     */
    private static UUID schedKey(int schedUnid) { return SyncId.synthetic(SyncType.SCHED, schedUnid); }
    private static UUID rightKey(int elementUnid) { return SyncId.synthetic(SyncType.ACCESS_RIGHT_ELEMENT, elementUnid); }
    private static UUID personalKey(int bindingUnid) { return SyncId.synthetic(SyncType.PERSONAL_ACCESS, bindingUnid); }
    private static UUID scheduledUnlockKey(int policyUnid) { return SyncId.synthetic(SyncType.SCHEDULED_UNLOCK, policyUnid); }

    /** True when an access-right UUID is a Personal (per-holder) right. */
    private static boolean isPersonal(UUID rightKey) {
        // A key counts as Personal when unpacking it as PERSONAL_ACCESS yields a positive unid.
        // The sweeps in upsertHolder and deleteHolder rely on this to touch only Personal rights
        // and leave Priv element rights alone.
        return SyncId.unpackUnid(rightKey, SyncType.PERSONAL_ACCESS) > 0;
    }

    // ---- Person / Badge / Grant ----------------------------------------------------------

    @Override
    public void upsertHolder(CredHolderDef holder, List<Integer> boundPrivUnids, List<PersonalAccessDef> personalAccess) {
        // The Person is written first, so it exists under pk before any grant below is added to
        // it.
        UUID pk = personKey(holder.getUnid());
        store.putPerson(pk, holder.getFirst(), holder.getMiddle(), holder.getLast(),
                holder.getPin(), holder.isEnabled());

        boolean enabled = holder.isEnabled();
        // Effective grant set: a disabled holder's Person carries no priv grants.
        Set<Integer> desired = enabled ? new LinkedHashSet<>(boundPrivUnids) : new LinkedHashSet<>();
        // Diff desired vs. currently granted: grant new privs, revoke unchecked ones, leave
        // unchanged grants untouched.
        Set<Integer> current = currentlyGrantedPrivs(pk);
        // Example: bound privs {5, 7} with current {7, 9} grants 5, revokes 9 and leaves 7 alone.
        // For a disabled holder desired is empty, so every current priv is revoked.
        for (Integer p : desired) {
            if (!current.contains(p)) grantHolderToPriv(pk, p);
        }
        for (Integer p : current) {
            if (!desired.contains(p)) revokeHolderFromPriv(pk, p);
        }

        // Personal Access first, so the desired set of Personal rights is known before the
        // orphan sweep. A schedule not yet replicated gets a deny-all placeholder.
        Set<UUID> desiredPersonal = new LinkedHashSet<>();
        // Personal rights are written only for an enabled holder. For a disabled one
        // desiredPersonal stays empty, so the sweep below deletes all of its Personal rights.
        if (enabled) {
            for (PersonalAccessDef pa : personalAccess) {
                UUID prk = personalKey(pa.getBindingUnid());
                desiredPersonal.add(prk);
                // The schedule key stays null and is passed as null to putPersonalRight when the
                // binding has no schedule.
                UUID sk = null;
                if (pa.hasSchedule()) {
                    sk = schedKey(pa.getScheduleUnid());
                    if (!store.scheduleExists(sk)) {
                        store.putDenyAllSchedulePlaceholder(sk);
                    }
                }
                store.putPersonalRight(prk, pa.getName(), sk, pa.getDoorNiagaraId());
                // The grant follows putPersonalRight, so the right exists before it is granted.
                store.addGrant(pk, prk);
            }
        }
        // Delete this Person's Personal rights that are no longer desired.
        for (UUID r : store.rightsGrantedToPerson(pk)) {
            // The sweep reads grants after the Personal rights above were written and granted, so
            // the just-added rights appear in the list and the desiredPersonal check keeps them.
            if (isPersonal(r) && !desiredPersonal.contains(r)) {
                store.deleteRight(r);
            }
        }

        // A disabled holder is exempt from nothing.
        store.setPersonLockdownExempt(pk, enabled && holder.isStaticStateLockedExempt(),
                enabled && holder.isEmergencyStaticStateLockedExempt());
    }

    /** The Priv unids this Person is currently granted, resolved from its granted Access
     *  Rights; rights that belong to no Priv (0) are excluded. */
    private Set<Integer> currentlyGrantedPrivs(UUID pk) {
        // A Priv counts as granted when at least one of its rights is granted. A Person granted
        // two elements of Priv 5 yields 5 once, because the result is a set.
        Set<Integer> privs = new LinkedHashSet<>();
        for (UUID right : store.rightsGrantedToPerson(pk)) {
            int priv = store.privOfRight(right);
            if (priv > 0) {
                privs.add(priv);
            }
        }
        return privs;
    }

    /**
     * Rights already stored for the Priv are granted one by one; the anchor is used only while the
     * Priv has none.
     */
    private void grantHolderToPriv(UUID pk, int privUnid) {
        List<UUID> rights = store.rightKeysForPriv(privUnid);
        if (rights.isEmpty()) {
            // A priv with no rights of its own is granted through its anchor right.
            store.ensureAnchorRight(privUnid);
            store.addGrant(pk, store.anchorKey(privUnid));
        } else {
            for (UUID r : rights) store.addGrant(pk, r);
        }
    }

    private void revokeHolderFromPriv(UUID pk, int privUnid) {
        // Both the element rights and the anchor are revoked, so this works whichever way
        // grantHolderToPriv granted the Priv.
        for (UUID r : store.rightKeysForPriv(privUnid)) store.removeGrant(pk, r);
        store.removeGrant(pk, store.anchorKey(privUnid));
    }

    @Override
    public void deleteHolder(int holderUnid) {
        // Personal rights are found through this Person's grants, so they are swept before
        // deletePerson runs.
        UUID pk = personKey(holderUnid);
        // Clear the Personal rights that belong only to this holder.
        for (UUID r : store.rightsGrantedToPerson(pk)) {
            if (isPersonal(r)) store.deleteRight(r);
        }
        store.deletePerson(pk);
    }

    @Override
    public void deleteAllHolders() {
        store.deleteOurPersons();
    }

    // ---- Card / Badge ---------------------------------------------------------------------

    @Override
    public void upsertCard(CardDef card) {
        // A card without a holder has no owner key, so nothing at all is written for it.
        if (!card.hasHolder()) {
            log.warn("card cred unid={} (number '{}') has no holder -- skipping; a credential with no holder has no person to own its badge",
                    card.getCredUnid(), card.getIdNum());
            return;
        }
        UUID ownerKey = personKey(card.getCredHolderUnid());
        // Create a bare owner Person if the holder has not been stored yet.
        if (!store.personExists(ownerKey)) {
            store.putPerson(ownerKey, "", "", "", "", true);
        }
        // The owner link is the holder's person key, so a card stored before its holder already
        // points at the Person the holder upsert will fill in.
        store.putBadge(card.getIdNum(), card.getFacilityCode(), ownerKey,
                card.isEnabled(), card.getEffectiveMillis(), card.getExpiresMillis(),
                card.getCredUnid(), card.getCardFormatUnid(), card.getFormat());
    }

    @Override
    public void deleteCard(int credUnid) {
        store.deleteBadgeForCred(credUnid);
    }

    @Override
    public void deleteAllCards() {
        store.deleteOurBadges();
    }

    // ---- Schedule -------------------------------------------------------------------------

    @Override
    public void upsertSchedule(ScheduleDef sched) {
        // Writing under schedKey replaces any deny-all placeholder that earlier right or unlock
        // upserts laid for this unid.
        store.putSchedule(schedKey(sched.getUnid()), sched.getName(),
                sched.getIntervals(), sched.closesOnHolidays());
    }

    @Override
    public void deleteSchedule(int schedUnid) {
        store.deleteSchedule(schedKey(schedUnid));
    }

    @Override
    public void deleteAllSchedules() {
        store.deleteOurSchedules();
    }

    // ---- Holiday --------------------------------------------------------------------------

    @Override
    public void upsertHoliday(HolidayDef h) {
        store.upsertHoliday(h.getHolUnid(), h.getYear(), h.getMonth(),
                h.getDay(), h.getNumDays(), h.isRepeat(), h.getNumYearsRepeat());
    }

    @Override
    public void deleteHoliday(int holUnid) {
        store.deleteHoliday(holUnid);
    }

    @Override
    public void deleteAllHolidays() {
        store.deleteAllHolidays();
    }

    // ---- Priv (Access Rights + grants) ----------------------------------------------------

    @Override
    public void upsertPrivRights(int privUnid, List<AccessRightDef> elements) {
        // Capture the Priv's current grantees, anchor grantees included, before the records
        // are rewritten, so they can be re-granted the new element set.
        Set<UUID> grantees = new LinkedHashSet<>();
        // Grantees are gathered before any delete below, so Persons reached only through a right
        // about to be deleted, or only through the anchor, are still re-granted.
        for (UUID old : store.rightKeysForPriv(privUnid)) {
            grantees.addAll(store.personsGrantedRight(old));
        }
        grantees.addAll(store.personsGrantedAnchor(privUnid));

        // Full replace: drop every current right whose key is not among the new elements,
        // then upsert the new set.
        Set<UUID> desiredKeys = new LinkedHashSet<>();
        // Example: Priv 3 holds elements A and B, P1 is granted A and P2 the anchor. New elements
        // B and C delete A, write B and C, grant both to P1 and P2, then drop the anchor.
        for (AccessRightDef e : elements) {
            desiredKeys.add(rightKey(e.getElementUnid()));
        }
        // With an empty element list every stored right of the Priv is deleted here, and its
        // grantees are carried to the anchor below.
        for (UUID existing : store.rightKeysForPriv(privUnid)) {
            if (!desiredKeys.contains(existing)) {
                store.deleteRight(existing);
            }
        }
        for (AccessRightDef e : elements) {
            UUID sk = null;
            if (e.hasSchedule()) {
                sk = schedKey(e.getScheduleUnid());
                if (!store.scheduleExists(sk)) {
                    // A deny-all placeholder keeps an unreplicated schedule from granting access.
                    store.putDenyAllSchedulePlaceholder(sk);
                }
            }
            // putRight is keyed by element unid, so an element that stays in the list is rewritten
            // in place rather than deleted and recreated.
            store.putRight(rightKey(e.getElementUnid()), e.getName(), privUnid, sk,
                    e.getDoorNiagaraId());
        }
        // Once the Priv has at least one element, grant it to every grantee and drop its anchor.
        if (!elements.isEmpty()) {
            for (UUID person : grantees) {
                for (AccessRightDef e : elements) {
                    store.addGrant(person, rightKey(e.getElementUnid()));
                }
            }
            // The anchor is removed only once element rights exist to carry the grants.
            if (store.anchorExists(privUnid)) {
                store.deleteAnchorRight(privUnid);
            }
        } else {
            // With no rights left, grantHolderToPriv keeps each grantee on the Priv's anchor.
            for (UUID person : grantees) grantHolderToPriv(person, privUnid);
        }
    }

    @Override
    public void deletePriv(int privUnid) {
        store.deleteRightsForPriv(privUnid);
    }

    @Override
    public void deleteAllAccessRights() {
        store.deleteOurRights();
    }

    // ---- Door Scheduled Unlock (DOOR_POLICY) ----------------------------------------------

    @Override
    public void upsertDoorScheduledUnlocks(String doorNiagaraId,
                                           List<ScheduledUnlockDef> scheduledUnlocks) {
        // Full replace per Door: drop any stored policy no longer present, then upsert.
        Set<UUID> desired = new LinkedHashSet<>();
        // Keys come from policy unids, so a policy whose unid is still present is updated rather
        // than deleted.
        for (ScheduledUnlockDef su : scheduledUnlocks) {
            desired.add(scheduledUnlockKey(su.getPolicyUnid()));
        }
        for (UUID existing : store.scheduledUnlockKeysForDoor(doorNiagaraId)) {
            if (!desired.contains(existing)) {
                store.deleteScheduledUnlock(existing);
            }
        }
        for (ScheduledUnlockDef su : scheduledUnlocks) {
            UUID sk = null;
            // Any scheduleUnid of 0 or below leaves sk null.
            if (su.getScheduleUnid() > 0) {
                sk = schedKey(su.getScheduleUnid());
                if (!store.scheduleExists(sk)) {
                    // Store the policy under a deny-all placeholder until its schedule arrives.
                    store.putDenyAllSchedulePlaceholder(sk);
                }
            }
            // scheduleUnid 0 = no schedule.
            store.putScheduledUnlock(scheduledUnlockKey(su.getPolicyUnid()),
                    su.getDoorNiagaraId(), sk, su.isFirstCardUnlock());
        }
    }

    @Override
    public void deleteDoorScheduledUnlocks(String doorNiagaraId) {
        // Drop every Scheduled Unlock rooted at this Door.
        for (UUID k : store.scheduledUnlockKeysForDoor(doorNiagaraId)) {
            // Keys are read once at the start of the loop and then deleted one by one.
            store.deleteScheduledUnlock(k);
        }
    }

    @Override
    public void setDoorLockdownExempt(String doorNiagaraId, boolean exempt) {
        // Door calls are keyed by the Door's Niagara id string, not by a synthetic UUID, and are
        // passed straight to the store.
        store.setDoorLockdownExempt(doorNiagaraId, exempt);
    }

    @Override
    public void reconcileDoorEventHistory(String doorNiagaraId, boolean positionHistory,
                                          boolean lockHistory) {
        store.reconcileDoorEventHistory(doorNiagaraId, positionHistory, lockHistory);
    }

    @Override
    public void deleteAllScheduledUnlocks() {
        store.deleteOurScheduledUnlocks();
    }

    // ---- Batch lifecycle -----------------------------------------------------------------

    @Override
    public void beginApply() {
        // Both brackets are forwarded without checks; pairing begin and end calls is left to the
        // caller.
        store.beginApply();
    }

    @Override
    public void endApply() {
        store.endApply();
    }

    // ---- Restore/flush adapter ----------------------------------------------------------

    /** The store's persistence sink, or null when the store has none. */
    @Override
    public Z9LocalStore.PersistenceSink formatStoreSink() {
        // Forwarded as is, so the writer returns whatever the store reports, null included.
        return store.formatStoreSink();
    }
}
