/*
 * Stand-in for the Niagara API (javax.baja): only what the bridge and the station stand-in call.
 */
package javax.baja.history;

import java.util.ArrayList;
import java.util.List;

/** One history: its records in time order. */
public final class BIHistory
{
    final List<BHistoryRecord> records = new ArrayList<>();
}
