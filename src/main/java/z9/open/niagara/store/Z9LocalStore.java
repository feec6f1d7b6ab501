/*
 * Keeps the card formats the daemon has sent, by unid, for the life of the bridge: a card names
 * its format by unid, and the format may have come in an earlier DB_CHANGE than the card.
 */
package z9.open.niagara.store;

import java.util.HashMap;
import java.util.Map;

import z9.open.niagara.access.WiegandFormatDef;

/**
 * The bridge's local record store.
 */
public final class Z9LocalStore
{
    /** Where a station persists what the local store holds; a store without one keeps it in memory only. */
    public interface PersistenceSink
    {
    }

    private final Map<Integer, WiegandFormatDef> formats = new HashMap<>();

    /** Stores or replaces a card format. */
    public synchronized void putFormat(final int unid, final WiegandFormatDef format)
    {
        formats.put(unid, format);
    }

    /** Forgets a card format. */
    public synchronized void deleteFormat(final int unid)
    {
        formats.remove(unid);
    }

    /** The card format with this unid, or null. */
    public synchronized WiegandFormatDef format(final int unid)
    {
        return formats.get(unid);
    }
}
