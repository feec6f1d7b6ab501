/*
 * Checks the diffs AccessControlWriter makes against the station's store: grants per bound Priv,
 * Personal rights, cards, Priv rewrites off the anchor, and Scheduled Unlocks per door.
 */
package z9.open.niagara.access;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;

import stub.station.InMemoryAccessStore;
import z9.open.niagara.identity.SyncId;
import z9.open.niagara.identity.SyncType;

public class AccessControlWriterTest {

    /**
     * The synthetic person key of holder unid 41, the unid that ada builds.
     */
    private static final UUID ADA = SyncId.synthetic(SyncType.CRED_HOLDER, 41);
    private final InMemoryAccessStore store = new InMemoryAccessStore();
    /**
     * The writer writes into the in-memory store, and the tests read that store's maps and helpers
     * directly.
     */
    private final AccessControlWriter writer = new AccessControlWriter(store);

    private static CredHolderDef ada(boolean enabled) {
        return new CredHolderDef(41, "Ada", "", "Lovelace", "", enabled, true, false);
    }

    /**
     * A schedule unid of 0 adds no schedule entry, as the scheduled-unlock test's schedule set
     * shows; 9 is never defined up front.
     */
    private static AccessRightDef element(int unid, int schedUnid) {
        return new AccessRightDef(unid, "element " + unid, schedUnid, "door-front");
    }

    private static UUID right(int unid) { return SyncId.synthetic(SyncType.ACCESS_RIGHT_ELEMENT, unid); }
    private static UUID sched(int unid) { return SyncId.synthetic(SyncType.SCHED, unid); }
    private static UUID unlock(int unid) { return SyncId.synthetic(SyncType.SCHEDULED_UNLOCK, unid); }

    private static Set<UUID> set(UUID... keys) { return new HashSet<>(Arrays.asList(keys)); }

    /**
     * Copied into a set, so the assertions ignore order and duplicates.
     */
    private Set<UUID> adaGrants() { return new HashSet<>(store.rightsGrantedToPerson(ADA)); }

    @Test
    public void holderGrantsFollowItsBoundPrivsAndADisabledHolderHasNone() {
        writer.upsertPrivRights(5, asList(element(51, 0)));
        // Priv 5 has the element 51, and Priv 7 never had rights written.
        writer.upsertHolder(ada(true), asList(5, 7), emptyList());
        // Priv 7 has no rights of its own, so it is granted through its anchor.
        assertEquals(set(right(51), store.anchorKey(7)), adaGrants());
        // The holder's settings are kept under the person key followed by " lockdownExempt".
        assertEquals("true/false", store.settings.get(ADA + " lockdownExempt"));
        writer.upsertHolder(ada(true), asList(7), emptyList());
        // Rebinding to Priv 7 alone removes the grant of right 51.
        assertEquals(set(store.anchorKey(7)), adaGrants());
        writer.upsertHolder(ada(false), asList(7), emptyList());
        // A disabled holder loses every grant while its Priv list stays the same, and its setting
        // turns to "false/false".
        assertTrue(adaGrants().isEmpty());
        assertEquals("false/false", store.settings.get(ADA + " lockdownExempt"));
    }

    @Test
    public void personalRightsAreSweptWhenUnboundAndWithTheirHolder() {
        writer.upsertPrivRights(5, asList(element(51, 0)));
        writer.upsertHolder(ada(true), asList(5), asList(new PersonalAccessDef(81, "dock", 9, "door-dock"),
                new PersonalAccessDef(82, "back", 0, "door-back")));
        // Schedule 9 is used before it is defined, so it is filled with a deny-all placeholder.
        assertEquals("deny-all placeholder", store.schedules.get(sched(9)));
        // The three grants are right 51 from Priv 5 plus personal rights 81 and 82.
        assertEquals(3, adaGrants().size());
        writer.upsertHolder(ada(true), asList(5), asList(new PersonalAccessDef(81, "dock", 9, "door-dock")));
        // A personal right that is no longer listed is removed from the store, not just ungranted.
        assertFalse(store.rights.containsKey(SyncId.synthetic(SyncType.PERSONAL_ACCESS, 82)));
        writer.deleteHolder(41);
        // Deleting the holder removes its remaining personal right 81 and the person, but leaves
        // Priv 5's right 51.
        assertEquals(set(right(51)), store.rights.keySet());
        assertFalse(store.personExists(ADA));
    }

    @Test
    public void cardWithoutHolderIsSkippedAndOneBeforeItsHolderGetsABarePerson() {
        // A card with holder unid 0 writes no badge.
        writer.upsertCard(new CardDef(51, 0, "111", 7, true, 0, 0, 1, null));
        assertTrue(store.badges.isEmpty());
        // Holder 41 was never upserted, so the card creates a bare person for it; the badge is
        // keyed by card unid 52.
        writer.upsertCard(new CardDef(52, 41, "222", 7, true, 0, 0, 1, null));
        assertTrue(store.personExists(ADA));
        assertTrue(store.badges.get(52).contains("owner=" + ADA));
    }

    @Test
    public void privRewriteCarriesItsGranteesOffTheAnchorAndDropsOldElements() {
        // Priv 5 has no rights yet, so the holder is granted it through its anchor.
        writer.upsertHolder(ada(true), asList(5), emptyList());
        // Writing elements moves the grantee from the anchor to the elements and removes the
        // anchor.
        writer.upsertPrivRights(5, asList(element(51, 9), element(52, 0)));
        assertEquals(set(right(51), right(52)), adaGrants());
        assertFalse(store.anchorExists(5));
        assertEquals("deny-all placeholder", store.schedules.get(sched(9)));
        // Defining schedule 9 replaces the placeholder, and the stored value starts with the
        // schedule's name.
        writer.upsertSchedule(new ScheduleDef(9, "Nights", emptyList(), false));
        assertTrue(store.schedules.get(sched(9)).startsWith("Nights"));
        // Element 51 is dropped from the grants and from the store's rights as well.
        writer.upsertPrivRights(5, asList(element(52, 0)));
        assertEquals(set(right(52)), adaGrants());
        assertEquals(set(right(52)), store.rights.keySet());
        // With no elements left, the grantee keeps the Priv through its anchor.
        writer.upsertPrivRights(5, emptyList());
        // So the anchor removed by the first rewrite is made again.
        assertEquals(set(store.anchorKey(5)), adaGrants());
    }

    @Test
    public void scheduledUnlocksAreReplacedPerDoor() {
        writer.upsertDoorScheduledUnlocks("door-front", asList(new ScheduledUnlockDef(61, "door-front", 0, false),
                new ScheduledUnlockDef(62, "door-front", 9, true)));
        writer.upsertDoorScheduledUnlocks("door-back", asList(new ScheduledUnlockDef(63, "door-back", 0, false)));
        // Only schedule 9 is created, because a schedule unid of 0 adds none.
        assertEquals(set(sched(9)), store.schedules.keySet());
        // Replacing door front's set removes 61 and leaves door back's 63 alone.
        writer.upsertDoorScheduledUnlocks("door-front", asList(new ScheduledUnlockDef(62, "door-front", 9, true)));
        assertEquals(set(unlock(62), unlock(63)), store.scheduledUnlocks.keySet());
        writer.deleteDoorScheduledUnlocks("door-back");
        assertEquals(set(unlock(62)), store.scheduledUnlocks.keySet());
    }
}
