/*
 * Carries one card credential: its number and facility code, its holder (unid 0 for none), its
 * validity window in epoch millis and its card format, resolved by the caller from the format unid.
 */
package z9.open.niagara.access;

/**
 * A card credential. Immutable.
 */
public final class CardDef {

    private final int credUnid;
    private final int credHolderUnid;
    private final String idNum;
    private final int facilityCode;
    private final boolean enabled;
    private final long effectiveMillis;
    private final long expiresMillis;
    private final int cardFormatUnid;
    private final WiegandFormatDef format;

    public CardDef(int credUnid, int credHolderUnid, String idNum, int facilityCode, boolean enabled,
                   long effectiveMillis, long expiresMillis, int cardFormatUnid, WiegandFormatDef format) {
        this.credUnid = credUnid;
        this.credHolderUnid = credHolderUnid;
        this.idNum = idNum;
        this.facilityCode = facilityCode;
        this.enabled = enabled;
        this.effectiveMillis = effectiveMillis;
        this.expiresMillis = expiresMillis;
        this.cardFormatUnid = cardFormatUnid;
        this.format = format;
    }

    public int getCredUnid() { return credUnid; }
    public boolean hasHolder() { return credHolderUnid > 0; }
    public int getCredHolderUnid() { return credHolderUnid; }
    public String getIdNum() { return idNum; }
    public int getFacilityCode() { return facilityCode; }
    public boolean isEnabled() { return enabled; }
    public long getEffectiveMillis() { return effectiveMillis; }
    public long getExpiresMillis() { return expiresMillis; }
    public int getCardFormatUnid() { return cardFormatUnid; }
    /** The card's format, or null when its format unid names no known format. */
    public WiegandFormatDef getFormat() { return format; }
}
