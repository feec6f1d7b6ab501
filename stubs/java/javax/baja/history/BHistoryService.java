/*
 * Stand-in for the Niagara API (javax.baja): only what the bridge and the station stand-in call.
 */
package javax.baja.history;

import javax.baja.sys.Type;

/** The station service that owns the history database. */
public final class BHistoryService
{
    public static final Type TYPE = new Type("history:HistoryService");

    private final BHistoryDatabase database = new BHistoryDatabase();

    public BHistoryDatabase getDatabase()
    {
        return database;
    }
}
