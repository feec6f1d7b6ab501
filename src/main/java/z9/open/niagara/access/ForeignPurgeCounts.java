/*
 * Holds how many persons, badges, access rights and card formats a foreign purge removed, and
 * toString renders the four as one readable line.
 */
package z9.open.niagara.access;

/**
 * Result of a purge of foreign access records (see
 * {@link AccessStore#purgeForeignAccessRecords}) -- one count per record class. Immutable;
 * {@link #NONE} is the zero result.
 */
public final class ForeignPurgeCounts {

    public static final ForeignPurgeCounts NONE = new ForeignPurgeCounts(0, 0, 0, 0);

    private final int persons;
    private final int badges;
    private final int rights;
    private final int formats;

    public ForeignPurgeCounts(int persons, int badges, int rights, int formats) {
        this.persons = persons;
        this.badges = badges;
        this.rights = rights;
        this.formats = formats;
    }

    public int persons() { return persons; }
    public int badges() { return badges; }
    public int rights() { return rights; }
    public int formats() { return formats; }
    /**
     * Sum of the four counts, so NONE gives 0. This is plain int addition with no overflow check.
     */
    public int total() { return persons + badges + rights + formats; }

    @Override
    public String toString() {
        return persons + " holder(s), " + badges + " card(s), "
                + rights + " access right(s), " + formats + " card format(s)";
    }
}
