/*
 * Stand-in for the Niagara API (javax.baja): only what the bridge and the station stand-in call.
 */
package javax.baja.sys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The running station: holds its services by type. */
public class BStation
{
    private final Map<Type, Object> services = new ConcurrentHashMap<>();

    /** Adds a service under its type. */
    public void addService(final Type type, final Object service)
    {
        services.put(type, service);
    }

    Object getService(final Type type)
    {
        return services.get(type);
    }
}
