/*
 * Carries one holiday: its first day, how many days it lasts and how it repeats.
 */
package z9.open.niagara.access;

/**
 * A holiday. Immutable.
 */
public final class HolidayDef {

    /**
     * The unid that deleteHoliday later takes when this holiday is removed.
     */
    private final int holUnid;
    /**
     * Year, month and day come straight from the Hol message and are not range-checked here, so an
     * impossible date passes through to the writer.
     */
    private final int year;
    private final int month;
    private final int day;
    private final int numDays;
    /**
     * repeat and numYearsRepeat are kept side by side without being reconciled, for example a
     * count alongside repeat false.
     */
    private final boolean repeat;
    private final int numYearsRepeat;

    public HolidayDef(int holUnid, int year, int month, int day, int numDays, boolean repeat, int numYearsRepeat) {
        this.holUnid = holUnid;
        this.year = year;
        this.month = month;
        this.day = day;
        this.numDays = numDays;
        this.repeat = repeat;
        this.numYearsRepeat = numYearsRepeat;
    }

    public int getHolUnid() { return holUnid; }
    public int getYear() { return year; }
    public int getMonth() { return month; }
    public int getDay() { return day; }
    public int getNumDays() { return numDays; }
    public boolean isRepeat() { return repeat; }
    public int getNumYearsRepeat() { return numYearsRepeat; }
}
