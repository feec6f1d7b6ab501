/*
 * The hook through which a connection hands the controller-fatal device actions to the bridge that
 * hosts it. Both run on the connection's I/O thread after the action's response was sent.
 */
package z9.open.niagara.protocol;

import java.io.IOException;

/**
 * Carries out {@code CONTROLLER_REBOOT} and {@code CONTROLLER_FACTORY_RESET}.
 */
public interface ControllerCommandHandler
{
    /** Restarts the bridge's session with the daemon. */
    void onControllerReboot() throws IOException;

    /** Removes every record the bridge laid in the station, then restarts the session. */
    void onFactoryReset() throws IOException;
}
