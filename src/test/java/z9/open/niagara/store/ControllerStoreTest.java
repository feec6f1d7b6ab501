/*
 * Reconciles DB_CHANGEs into the station's store through the bridge's writer: formats carried over
 * between changes, dev unids resolved to served doors, and deleted records removed.
 */
package z9.open.niagara.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import com.google.protobuf.TextFormat;

import org.junit.Test;

import stub.station.InMemoryAccessStore;
import z9.open.niagara.access.AccessControlWriter;
import z9.open.niagara.access.DoorInfo;
import z9.open.niagara.identity.SyncId;
import z9.open.niagara.identity.SyncType;
import z9.open.niagara.sync.DbQueryResponder;
import z9.spcore.proto.SpCoreProto.DbChange;

/**
 * Each test parses DbChange text and applies it to a ControllerStore that writes through
 * AccessControlWriter into an in-memory station. Only unid 101 (door-front) is served.
 */
public class ControllerStoreTest
{
    /**
     * ALL holds one record of each kind. Priv 31 has element 311 on door 101, holder 41 holds priv
     * 31 plus personal access 411 on door 101, cred 51 belongs to holder 41, and door 101 carries
     * scheduled unlock 61.
     */
    private static final String ALL = "cardFormat { unid: 1 } sched { unid: 11 } hol { unid: 21 } priv { unid: 31 elements { unid: 311 devUnid: 101 } }"
        + " credHolder { unid: 41 enabled: true privUnids: 31 personalAccess { unid: 411 devUnid: 101 } } cred { unid: 51 credHolderUnid: 41 }"
        + " dev { unid: 101 scheduledUnlocks { unid: 61 } }";

    private final InMemoryAccessStore station = new InMemoryAccessStore();
    private final ControllerStore store = new ControllerStore(new AccessControlWriter(station),
        new DbQueryResponder(Arrays.asList(new DoorInfo(101, "door-front", "Front Door"))));

    /**
     * TextFormat.merge fills the builder from protobuf text and throws ParseException on malformed
     * text, which fails the test.
     */
    private void apply(final String text) throws Exception
    {
        final DbChange.Builder change = DbChange.newBuilder();
        TextFormat.merge(text, change);
        store.apply(change.build());
    }

    @Test
    public void aCardFindsAFormatSentInAnEarlierChange() throws Exception
    {
        // The format arrives in one change and the cred in a later one. The badge still ends with
        // format 1's description, so the store keeps formats between apply calls.
        apply("cardFormat { unid: 1 name: 'H10301' numBits: 26 }");
        apply("cred { unid: 51 credHolderUnid: 41 idNum: '12345' cardFormatUnid: 1 }");
        assertTrue(station.badges.get(51).endsWith("format 1 'H10301' (26 bits)"));
    }

    @Test
    public void devUnidsBecomeTheServedDoorsNiagaraId() throws Exception
    {
        // Dev 999 is not served, so its lockdownExempt leaves no setting. The only keys are
        // door-front's lockdownExempt and a history setting the dev record also brings.
        apply("priv { unid: 31 elements { unid: 311 devUnid: 101 } } dev { unid: 101 lockdownExempt: true scheduledUnlocks { unid: 61 } }"
            + " dev { unid: 999 lockdownExempt: true }");
        assertTrue(station.rights.get(SyncId.synthetic(SyncType.ACCESS_RIGHT_ELEMENT, 311)).endsWith("door=door-front"));
        assertEquals("door-front", station.scheduledUnlocks.get(SyncId.synthetic(SyncType.SCHEDULED_UNLOCK, 61)));
        assertEquals(new HashSet<>(Arrays.asList("door-front lockdownExempt", "door-front history")), station.settings.keySet());
    }

    @Test
    public void deletedRecordsGoToTheMatchingDeletes() throws Exception
    {
        apply(ALL);
        assertEquals(2, station.rights.size());
        // Every kind is deleted except cardFormat. Deleting dev 101 also removes its scheduled
        // unlock 61, which empties scheduledUnlocks.
        apply("sched { unid: 11 deleted: true } hol { unid: 21 deleted: true } priv { unid: 31 deleted: true }"
            + " credHolder { unid: 41 deleted: true } cred { unid: 51 deleted: true } dev { unid: 101 deleted: true }");
        assertTrue(station.persons.isEmpty() && station.badges.isEmpty() && station.schedules.isEmpty() && station.holidays.isEmpty()
            && station.rights.isEmpty() && station.scheduledUnlocks.isEmpty());
    }
}
