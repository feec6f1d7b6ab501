/*
 * Carries one schedule: its name, its weekly intervals and whether it closes on holidays.
 */
package z9.open.niagara.access;

import java.util.List;

/**
 * A weekly schedule. Immutable.
 */
public final class ScheduleDef {

    /** One weekly interval: the days it applies to (bit 0 = Sunday) and its start and end minute of the day. */
    public static final class WeeklyInterval {
        private final int dayMask;
        private final int startMinute;
        private final int endMinute;

        public WeeklyInterval(int dayMask, int startMinute, int endMinute) {
            this.dayMask = dayMask;
            this.startMinute = startMinute;
            this.endMinute = endMinute;
        }

        @Override
        public String toString() {
            return "days=" + Integer.toBinaryString(dayMask) + " " + startMinute + "-" + endMinute;
        }
    }

    private final int unid;
    private final String name;
    private final List<WeeklyInterval> intervals;
    private final boolean closesOnHolidays;

    public ScheduleDef(int unid, String name, List<WeeklyInterval> intervals, boolean closesOnHolidays) {
        this.unid = unid;
        this.name = name;
        this.intervals = intervals;
        this.closesOnHolidays = closesOnHolidays;
    }

    public int getUnid() { return unid; }
    public String getName() { return name; }
    public List<WeeklyInterval> getIntervals() { return intervals; }
    public boolean closesOnHolidays() { return closesOnHolidays; }
}
