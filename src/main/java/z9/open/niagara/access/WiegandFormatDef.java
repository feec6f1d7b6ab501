/*
 * Carries one card format as the daemon names it: its unid, name and bit length.
 */
package z9.open.niagara.access;

/**
 * A Wiegand card format. Immutable.
 */
public final class WiegandFormatDef {

    private final int unid;
    private final String name;
    private final int numBits;

    public WiegandFormatDef(int unid, String name, int numBits) {
        this.unid = unid;
        this.name = name;
        this.numBits = numBits;
    }

    @Override
    public String toString() {
        return "format " + unid + " '" + name + "' (" + numBits + " bits)";
    }
}
