/*
 * Stand-in for the station's access-control database: an in-memory AccessStore that logs each
 * write. Every record in it was laid by the bridge, so the deleteOur calls clear whole kinds and a
 * foreign purge finds only records whose keys the bridge does not make.
 */
package stub.station;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import z9.open.niagara.access.AccessRecordEnumerator;
import z9.open.niagara.access.AccessStore;
import z9.open.niagara.access.ForeignPurgeCounts;
import z9.open.niagara.access.ScheduleDef;
import z9.open.niagara.access.ThreatMode;
import z9.open.niagara.access.WiegandFormatDef;
import z9.open.niagara.identity.SyncId;
import z9.open.niagara.identity.SyncType;

/**
 * The station's access records, in memory.
 */
public final class InMemoryAccessStore implements AccessStore, AccessRecordEnumerator {

    private static final Logger log = LoggerFactory.getLogger(InMemoryAccessStore.class);

    /** Person key to "first middle last enabled=..". */
    public final Map<UUID, String> persons = new LinkedHashMap<>();
    /** Credential unid to "badge number/facility code owner=person key ...". */
    public final Map<Integer, String> badges = new LinkedHashMap<>();
    /** Schedule key to its name and intervals, or "deny-all placeholder". */
    public final Map<UUID, String> schedules = new LinkedHashMap<>();
    /** Holiday id to its dates. */
    public final Map<Integer, String> holidays = new LinkedHashMap<>();
    /** Right key to its name, schedule and door; anchors and Personal rights included. */
    public final Map<UUID, String> rights = new LinkedHashMap<>();
    /** Right key to the Priv it belongs to; 0 for a Personal right. */
    private final Map<UUID, Integer> rightPriv = new LinkedHashMap<>();
    /** Person key to the rights granted to it. */
    public final Map<UUID, Set<UUID>> grants = new LinkedHashMap<>();
    /** Scheduled Unlock key to its door. */
    public final Map<UUID, String> scheduledUnlocks = new LinkedHashMap<>();
    /** "door setting" to its value, for the door and person settings. */
    public final Map<String, String> settings = new LinkedHashMap<>();

    @Override
    public boolean personExists(UUID personKey) { return persons.containsKey(personKey); }

    @Override
    public void putPerson(UUID personKey, String first, String middle, String last, String pin, boolean enabled) {
        log.info("station: put person {} '{} {} {}' enabled={}", personKey, first, middle, last, enabled);
        persons.put(personKey, first + " " + middle + " " + last + " enabled=" + enabled + (pin.isEmpty() ? "" : " pin set"));
    }

    @Override
    public void deletePerson(UUID personKey) {
        log.info("station: delete person {}", personKey);
        persons.remove(personKey);
        grants.remove(personKey);
    }

    @Override
    public void deleteOurPersons() {
        log.info("station: delete all {} person(s)", persons.size());
        persons.clear();
        grants.clear();
    }

    @Override
    public void putBadge(String badgeNum, int facilityCode, UUID ownerPersonKey, boolean enabled, long effectiveMillis,
                         long expiresMillis, int credUnid, int cardFormatUnid, WiegandFormatDef format) {
        String badge = badgeNum + "/" + facilityCode + " owner=" + ownerPersonKey + " enabled=" + enabled
                + " valid " + effectiveMillis + ".." + expiresMillis + " " + (format == null ? "format " + cardFormatUnid + " unknown" : format);
        log.info("station: put badge for cred {}: {}", credUnid, badge);
        badges.put(credUnid, badge);
    }

    @Override
    public void deleteBadgeForCred(int credUnid) {
        log.info("station: delete badge of cred {}", credUnid);
        badges.remove(credUnid);
    }

    @Override
    public void deleteOurBadges() {
        log.info("station: delete all {} badge(s)", badges.size());
        badges.clear();
    }

    @Override
    public boolean scheduleExists(UUID schedKey) { return schedules.containsKey(schedKey); }

    @Override
    public void putSchedule(UUID schedKey, String name, List<ScheduleDef.WeeklyInterval> intervals, boolean closesOnHolidays) {
        log.info("station: put schedule {} '{}' {} closesOnHolidays={}", schedKey, name, intervals, closesOnHolidays);
        schedules.put(schedKey, name + " " + intervals + " closesOnHolidays=" + closesOnHolidays);
    }

    @Override
    public void putDenyAllSchedulePlaceholder(UUID schedKey) {
        log.info("station: put deny-all placeholder schedule {}", schedKey);
        schedules.put(schedKey, "deny-all placeholder");
    }

    @Override
    public void deleteSchedule(UUID schedKey) {
        log.info("station: delete schedule {}", schedKey);
        schedules.remove(schedKey);
    }

    @Override
    public void deleteOurSchedules() {
        log.info("station: delete all {} schedule(s)", schedules.size());
        schedules.clear();
    }

    @Override
    public void upsertHoliday(int holidayId, int year, int month, int day, int numDays, boolean repeat, int numYears) {
        String holiday = year + "-" + month + "-" + day + " for " + numDays + " day(s)" + (repeat ? " repeating " + numYears + " year(s)" : "");
        log.info("station: put holiday {}: {}", holidayId, holiday);
        holidays.put(holidayId, holiday);
    }

    @Override
    public void deleteHoliday(int holidayId) {
        log.info("station: delete holiday {}", holidayId);
        holidays.remove(holidayId);
    }

    @Override
    public void deleteAllHolidays() {
        log.info("station: delete all {} holiday(s)", holidays.size());
        holidays.clear();
    }

    @Override
    public void putRight(UUID rightKey, String name, int privUnid, UUID schedKey, String doorNiagaraId) {
        putRightOf(privUnid, rightKey, "'" + name + "' schedule=" + schedKey + " door=" + doorNiagaraId);
    }

    @Override
    public void putPersonalRight(UUID rightKey, String name, UUID schedKey, String doorNiagaraId) {
        putRightOf(0, rightKey, "personal '" + name + "' schedule=" + schedKey + " door=" + doorNiagaraId);
    }

    private void putRightOf(int privUnid, UUID rightKey, String right) {
        log.info("station: put right {} of priv {}: {}", rightKey, privUnid, right);
        rights.put(rightKey, right);
        rightPriv.put(rightKey, privUnid);
    }

    @Override
    public List<UUID> rightKeysForPriv(int privUnid) {
        List<UUID> keys = new ArrayList<>();
        for (Map.Entry<UUID, Integer> e : rightPriv.entrySet()) {
            if (e.getValue() == privUnid && !e.getKey().equals(anchorKey(privUnid))) keys.add(e.getKey());
        }
        return keys;
    }

    @Override
    public void deleteRight(UUID rightKey) {
        log.info("station: delete right {}", rightKey);
        rights.remove(rightKey);
        rightPriv.remove(rightKey);
        for (Set<UUID> granted : grants.values()) granted.remove(rightKey);
    }

    @Override
    public void deleteRightsForPriv(int privUnid) {
        for (UUID r : rightKeysForPriv(privUnid)) deleteRight(r);
        deleteAnchorRight(privUnid);
    }

    @Override
    public void deleteOurRights() {
        log.info("station: delete all {} right(s)", rights.size());
        rights.clear();
        rightPriv.clear();
        for (Set<UUID> granted : grants.values()) granted.clear();
    }

    @Override
    public ForeignPurgeCounts purgeForeignAccessRecords() {
        int persons = 0;
        for (UUID p : new ArrayList<>(this.persons.keySet())) {
            if (SyncId.unpackUnid(p, SyncType.CRED_HOLDER) == 0) {
                deletePerson(p);
                persons++;
            }
        }
        return new ForeignPurgeCounts(persons, 0, 0, 0);
    }

    @Override
    public void addGrant(UUID personKey, UUID rightKey) {
        log.info("station: grant right {} to person {}", rightKey, personKey);
        grants.computeIfAbsent(personKey, k -> new LinkedHashSet<>()).add(rightKey);
    }

    @Override
    public void removeGrant(UUID personKey, UUID rightKey) {
        Set<UUID> granted = grants.get(personKey);
        if (granted != null && granted.remove(rightKey)) log.info("station: revoke right {} from person {}", rightKey, personKey);
    }

    @Override
    public List<UUID> rightsGrantedToPerson(UUID personKey) {
        Set<UUID> granted = grants.get(personKey);
        return granted == null ? new ArrayList<>() : new ArrayList<>(granted);
    }

    @Override
    public List<UUID> personsGrantedRight(UUID rightKey) {
        List<UUID> persons = new ArrayList<>();
        for (Map.Entry<UUID, Set<UUID>> e : grants.entrySet()) {
            if (e.getValue().contains(rightKey)) persons.add(e.getKey());
        }
        return persons;
    }

    @Override
    public int privOfRight(UUID rightKey) { return rightPriv.getOrDefault(rightKey, 0); }

    @Override
    public void putScheduledUnlock(UUID policyKey, String doorNiagaraId, UUID schedKey, boolean firstCardUnlock) {
        log.info("station: put scheduled unlock {} door={} schedule={} firstCardUnlock={}", policyKey, doorNiagaraId, schedKey, firstCardUnlock);
        scheduledUnlocks.put(policyKey, doorNiagaraId);
    }

    @Override
    public List<UUID> scheduledUnlockKeysForDoor(String doorNiagaraId) {
        List<UUID> keys = new ArrayList<>();
        for (Map.Entry<UUID, String> e : scheduledUnlocks.entrySet()) {
            if (e.getValue().equals(doorNiagaraId)) keys.add(e.getKey());
        }
        return keys;
    }

    @Override
    public void deleteScheduledUnlock(UUID policyKey) {
        log.info("station: delete scheduled unlock {}", policyKey);
        scheduledUnlocks.remove(policyKey);
    }

    @Override
    public void deleteOurScheduledUnlocks() {
        log.info("station: delete all {} scheduled unlock(s)", scheduledUnlocks.size());
        scheduledUnlocks.clear();
    }

    @Override
    public void setDoorThreatMode(String doorNiagaraId, ThreatMode threatMode) { set(doorNiagaraId + " threatMode", threatMode); }

    @Override
    public void reconcileThreatInfrastructure(List<String> doorNiagaraIds) {
        for (String door : doorNiagaraIds) settings.putIfAbsent(door + " threatMode", ThreatMode.NORMAL.toString());
    }

    @Override
    public void setPersonLockdownExempt(UUID personKey, boolean staticStateLockedExempt, boolean emergencyStaticStateLockedExempt) {
        set(personKey + " lockdownExempt", staticStateLockedExempt + "/" + emergencyStaticStateLockedExempt);
    }

    @Override
    public void setDoorLockdownExempt(String doorNiagaraId, boolean exempt) { set(doorNiagaraId + " lockdownExempt", exempt); }

    @Override
    public void reconcileDoorEventHistory(String doorNiagaraId, boolean positionHistory, boolean lockHistory) {
        set(doorNiagaraId + " history", "position=" + positionHistory + " lock=" + lockHistory);
    }

    @Override
    public void setDoorScheduleOverride(String doorNiagaraId, boolean monitorOnly) { set(doorNiagaraId + " monitorOnly", monitorOnly); }

    private void set(String setting, Object value) {
        log.info("station: set {} = {}", setting, value);
        settings.put(setting, String.valueOf(value));
    }

    @Override
    public UUID anchorKey(int privUnid) {
        return UUID.nameUUIDFromBytes(("anchor of priv " + privUnid).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean anchorExists(int privUnid) { return rights.containsKey(anchorKey(privUnid)); }

    @Override
    public void ensureAnchorRight(int privUnid) {
        if (!anchorExists(privUnid)) putRightOf(privUnid, anchorKey(privUnid), "anchor");
    }

    @Override
    public void deleteAnchorRight(int privUnid) {
        if (anchorExists(privUnid)) deleteRight(anchorKey(privUnid));
    }

    @Override
    public List<UUID> personsGrantedAnchor(int privUnid) { return personsGrantedRight(anchorKey(privUnid)); }

    @Override
    public Set<Integer> syncedUnids(RecordType kind) {
        Set<Integer> unids = new LinkedHashSet<>();
        switch (kind) {
            case CRED: unids.addAll(badges.keySet()); break;
            case HOL: unids.addAll(holidays.keySet()); break;
            case PRIV: unids.addAll(rightPriv.values()); unids.remove(0); break;
            case CRED_HOLDER: for (UUID k : persons.keySet()) unids.add(SyncId.unpackUnid(k, SyncType.CRED_HOLDER)); break;
            case SCHED: for (UUID k : schedules.keySet()) unids.add(SyncId.unpackUnid(k, SyncType.SCHED)); break;
        }
        return unids;
    }
}
