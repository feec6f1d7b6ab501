/*
 * Reconciles one DB_CHANGE into the station through a NiagaraWriter, inside one apply window: card
 * formats, schedules, holidays, privs, holders, cards, then doors, so each record finds what it
 * names already written. A record flagged deleted goes to the matching delete; a dev unid becomes
 * the served door's Niagara id. Any writer fault propagates, so the change is not acknowledged.
 */
package z9.open.niagara.store;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import z9.open.niagara.access.AccessRightDef;
import z9.open.niagara.access.CardDef;
import z9.open.niagara.access.CredHolderDef;
import z9.open.niagara.access.DoorInfo;
import z9.open.niagara.access.HolidayDef;
import z9.open.niagara.access.NiagaraWriter;
import z9.open.niagara.access.PersonalAccessDef;
import z9.open.niagara.access.ScheduleDef;
import z9.open.niagara.access.ScheduledUnlockDef;
import z9.open.niagara.access.WiegandFormatDef;
import z9.open.niagara.sync.DbQueryResponder;
import z9.spcore.proto.SpCoreProto.DbChange;
import z9.spcore.proto.SpCoreProtoData.CardFormat;
import z9.spcore.proto.SpCoreProtoData.Cred;
import z9.spcore.proto.SpCoreProtoData.CredHolder;
import z9.spcore.proto.SpCoreProtoData.Dev;
import z9.spcore.proto.SpCoreProtoData.DoorScheduledUnlock;
import z9.spcore.proto.SpCoreProtoData.Hol;
import z9.spcore.proto.SpCoreProtoData.PersonalAccess;
import z9.spcore.proto.SpCoreProtoData.Priv;
import z9.spcore.proto.SpCoreProtoData.PrivElement;
import z9.spcore.proto.SpCoreProtoData.Sched;
import z9.spcore.proto.SpCoreProtoData.SchedInterval;

/**
 * The DB_CHANGE down-sync into the station.
 */
public final class ControllerStore
{
    private static final Logger log = LoggerFactory.getLogger(ControllerStore.class);

    /**
     * Every station write in apply goes through this writer, always between its beginApply and
     * endApply.
     */
    private final NiagaraWriter writer;
    /**
     * Used here only to turn a daemon dev unid into the served door's Niagara id.
     */
    private final DbQueryResponder doors;
    /**
     * Card formats go only into this local map, never to the writer, and it lasts as long as the
     * store, so a format from an earlier change still resolves a later card.
     */
    private final Z9LocalStore local = new Z9LocalStore();

    public ControllerStore(final NiagaraWriter writer, final DbQueryResponder doors)
    {
        this.writer = writer;
        this.doors = doors;
    }

    /** Writes every record of {@code change}; returns only when all were written. */
    public void apply(final DbChange change) throws Exception
    {
        // beginApply runs before the try, so if it throws, endApply is not called for that change.
        writer.beginApply();
        try
        {
            // Formats come first so that cards later in the same change can look up their format
            // in local.
            for (final CardFormat f : change.getCardFormatList())
            {
                if (f.getDeleted())
                {
                    local.deleteFormat(f.getUnid());
                }
                else
                {
                    local.putFormat(f.getUnid(), new WiegandFormatDef(f.getUnid(), f.getName(), f.getNumBits()));
                }
            }
            for (final Sched s : change.getSchedList())
            {
                if (s.getDeleted())
                {
                    writer.deleteSchedule(s.getUnid());
                    // A deleted schedule skips building intervals; only its unid reaches the
                    // writer.
                    continue;
                }
                final List<ScheduleDef.WeeklyInterval> intervals = new ArrayList<>();
                for (final SchedInterval i : s.getIntervalsList())
                {
                    // Intervals are copied in message order, and a schedule with no intervals is
                    // still upserted with an empty list.
                    intervals.add(new ScheduleDef.WeeklyInterval(i.getDayMask(), i.getStartMinute(), i.getEndMinute()));
                }
                writer.upsertSchedule(new ScheduleDef(s.getUnid(), s.getName(), intervals, s.getClosesOnHolidays()));
            }
            for (final Hol h : change.getHolList())
            {
                if (h.getDeleted())
                {
                    writer.deleteHoliday(h.getUnid());
                }
                else
                {
                    writer.upsertHoliday(new HolidayDef(h.getUnid(), h.getYear(), h.getMonth(), h.getDay(), h.getNumDays(),
                        h.getRepeat(), h.getNumYearsRepeat()));
                }
            }
            // Privs follow schedules so an element's sched unid names a schedule already written
            // in this change.
            for (final Priv p : change.getPrivList())
            {
                if (p.getDeleted())
                {
                    writer.deletePriv(p.getUnid());
                    continue;
                }
                final List<AccessRightDef> elements = new ArrayList<>();
                for (final PrivElement e : p.getElementsList())
                {
                    // An element whose dev unid is not a served door gets a null door id, and it
                    // is still passed to the writer.
                    elements.add(new AccessRightDef(e.getUnid(), e.getName(), e.getSchedUnid(), doorId(e.getDevUnid())));
                }
                writer.upsertPrivRights(p.getUnid(), elements);
            }
            // Holders follow privs so the priv unids in each holder name privs already handled by
            // this change.
            for (final CredHolder h : change.getCredHolderList())
            {
                if (h.getDeleted())
                {
                    writer.deleteHolder(h.getUnid());
                    continue;
                }
                final List<PersonalAccessDef> personal = new ArrayList<>();
                for (final PersonalAccess pa : h.getPersonalAccessList())
                {
                    // Personal bindings resolve their door the same way; for example, dev unid 7
                    // with no served door gives a null door id.
                    personal.add(new PersonalAccessDef(pa.getUnid(), pa.getName(), pa.getSchedUnid(), doorId(pa.getDevUnid())));
                }
                writer.upsertHolder(new CredHolderDef(h.getUnid(), h.getFirst(), h.getMiddle(), h.getLast(), h.getPin(),
                    h.getEnabled(), h.getStaticStateLockedExempt(), h.getEmergencyStaticStateLockedExempt()),
                    h.getPrivUnidsList(), personal);
            }
            // Cards follow holders so a card's holder unid, 0 meaning none, names a holder already
            // written.
            for (final Cred c : change.getCredList())
            {
                if (c.getDeleted())
                {
                    writer.deleteCard(c.getUnid());
                }
                else
                {
                    // An unset effective or expires time reads as 0 millis through the protobuf
                    // default; the format is whatever local holds for that unid now.
                    writer.upsertCard(new CardDef(c.getUnid(), c.getCredHolderUnid(), c.getIdNum(), c.getFacilityCode(),
                        c.getEnabled(), c.getEffective().getMillis(), c.getExpires().getMillis(), c.getCardFormatUnid(),
                        local.format(c.getCardFormatUnid())));
                }
            }
            // Doors are last because their scheduled unlocks name schedules written above.
            for (final Dev d : change.getDevList())
            {
                applyDoor(d);
            }
        }
        finally
        {
            // endApply runs even when a write throws, and the exception still leaves apply
            // afterwards.
            writer.endApply();
        }
    }

    /**
     * Applies one door's settings; a dev unid that is not a served door is logged and skipped
     * rather than thrown, so the rest of the change still applies.
     */
    private void applyDoor(final Dev d) throws Exception
    {
        final String doorId = doorId(d.getUnid());
        if (doorId == null)
        {
            log.warn("DB_CHANGE dev unid={} is not a served door; skipped", d.getUnid());
            return;
        }
        if (d.getDeleted())
        {
            // A deleted door loses only its scheduled unlocks; its lockdown exemption and event
            // history are left untouched.
            writer.deleteDoorScheduledUnlocks(doorId);
            return;
        }
        final List<ScheduledUnlockDef> unlocks = new ArrayList<>();
        for (final DoorScheduledUnlock su : d.getScheduledUnlocksList())
        {
            unlocks.add(new ScheduledUnlockDef(su.getUnid(), doorId, su.getSchedUnid(), su.getFirstCardUnlock()));
        }
        // Writes unlocks, then the lockdown exemption, then event history, each keyed by the
        // door's Niagara id.
        writer.upsertDoorScheduledUnlocks(doorId, unlocks);
        writer.setDoorLockdownExempt(doorId, d.getLockdownExempt());
        writer.reconcileDoorEventHistory(doorId, d.getPositionHistory(), d.getLockHistory());
    }

    /** The Niagara id of the served door with this unid, or null. */
    private String doorId(final int devUnid)
    {
        final DoorInfo door = doors.doorForUnid(devUnid);
        // Null when doorForUnid finds no served door, which both the element builders and
        // applyDoor can receive.
        return door == null ? null : door.getNiagaraId();
    }
}
