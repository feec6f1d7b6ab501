/*
 * Reads a door point's boolean history from the station's history service.
 */
package z9.open.niagara.evt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.baja.history.BBooleanTrendRecord;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryService;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;

import org.junit.After;
import org.junit.Test;

public class DoorCovHistoryReaderTest {

    @After
    public void tearDown() {
        // The station is static state, so clearing it keeps one test's station from leaking into
        // the next.
        Sys.setStation(null);
    }

    @Test
    public void readsBooleanSamplesFromTheStationsHistory() {
        BHistoryId id = BHistoryId.make("/station/frontDoorPosition");
        DoorCovHistoryReader reader = new DoorCovHistoryReader();
        // With no station set yet, reading returns an empty list instead of failing.
        assertTrue(reader.readSince(id, Long.MIN_VALUE).isEmpty());
        BStation station = new BStation();
        BHistoryService history = new BHistoryService();
        station.addService(BHistoryService.TYPE, history);
        // The reader finds the history database through the station installed here.
        Sys.setStation(station);
        // Two samples: true at 1000 and false at 2000.
        history.getDatabase().append(id, new BBooleanTrendRecord(BAbsTime.make(1000), true));
        history.getDatabase().append(id, new BBooleanTrendRecord(BAbsTime.make(2000), false));
        assertEquals(2, reader.readSince(id, Long.MIN_VALUE).size());
        List<CovRecordDef> since = reader.readSince(id, 2000);
        // The record at exactly 2000 is included, so the lower bound is inclusive.
        assertEquals(1, since.size());
        assertEquals(2000, since.get(0).getTimeMillis());
        assertFalse(since.get(0).getValue());
        // A history id with no records gives an empty list.
        assertTrue(reader.readSince(BHistoryId.make("/station/none"), Long.MIN_VALUE).isEmpty());
    }
}
