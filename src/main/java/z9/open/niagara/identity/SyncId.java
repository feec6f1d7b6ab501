/*
 * Builds the stable UUID under which the bridge stores a record: the high half holds a fixed tag
 * and the record's SyncType, the low half its unid, so the same type and unid always give the same
 * key and the key can be read back.
 */
package z9.open.niagara.identity;

import java.util.UUID;

/**
 * Reversible synthetic keys per {@link SyncType} and unid.
 */
public final class SyncId
{
    /** Tag in the high half of every synthetic key; the low byte holds the type. */
    private static final long TAG = 0x5a39_0000_0000_0000L;

    private SyncId()
    {
        // static utility
    }

    /** The key of the record of {@code type} with {@code unid}. */
    public static UUID synthetic(final SyncType type, final int unid)
    {
        return new UUID(TAG | type.ordinal(), unid & 0xffff_ffffL);
    }

    /** The unid packed in {@code key} when it is a synthetic key of {@code type}, else 0. */
    public static int unpackUnid(final UUID key, final SyncType type)
    {
        return key.getMostSignificantBits() == (TAG | type.ordinal()) ? (int) key.getLeastSignificantBits() : 0;
    }
}
