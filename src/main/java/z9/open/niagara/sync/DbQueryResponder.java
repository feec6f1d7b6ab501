/*
 * Answers the daemon's DB_QUERY from the doors the station serves: a query for all devices gets
 * every served door, otherwise the served doors among the listed unids. Also finds a served door
 * by its unid for the handlers that act on doors.
 */
package z9.open.niagara.sync;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import z9.open.niagara.access.DoorInfo;
import z9.spcore.proto.SpCoreProto.DbQuery;
import z9.spcore.proto.SpCoreProto.DbQueryResp;
import z9.spcore.proto.SpCoreProto.SpCoreMessage;
import z9.spcore.proto.SpCoreProtoData.Dev;

/**
 * The served doors and the DB_QUERY answers built from them.
 */
public final class DbQueryResponder
{
    private final Map<Integer, DoorInfo> doorsByUnid = new LinkedHashMap<>();

    public DbQueryResponder(final List<DoorInfo> doors)
    {
        for (final DoorInfo door : doors)
        {
            doorsByUnid.put(door.getUnid(), door);
        }
    }

    /** The DB_QUERY_RESP for {@code query}, carrying one dev (unid, name) per matching served door. */
    public SpCoreMessage respond(final DbQuery query)
    {
        final DbQueryResp.Builder resp = DbQueryResp.newBuilder().setRequestId(query.getRequestId());
        final boolean all = query.getDevAllPresenceCase() == DbQuery.DevAllPresenceCase.DEVALL && query.getDevAll();
        for (final DoorInfo door : doorsByUnid.values())
        {
            if (all || query.getDevUnidsList().contains(door.getUnid()))
            {
                resp.addDev(Dev.newBuilder().setUnid(door.getUnid()).setName(door.getName()));
            }
        }
        return SpCoreMessage.newBuilder().setType(SpCoreMessage.Type.DB_QUERY_RESP).setDbQueryResp(resp).build();
    }

    /** The served door with this unid, or null. */
    public DoorInfo doorForUnid(final int unid)
    {
        return doorsByUnid.get(unid);
    }

    /** Every served door by unid, in serving order. */
    public Map<Integer, DoorInfo> doorsByUnid()
    {
        return Collections.unmodifiableMap(doorsByUnid);
    }
}
