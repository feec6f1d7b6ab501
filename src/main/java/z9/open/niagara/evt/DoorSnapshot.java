/*
 * One reading of a door's status points. Online, unlocked and open are null when that point was
 * not read; forced and held are plain alarms. A snapshot with none of the three read is unknown.
 */
package z9.open.niagara.evt;

/**
 * A door's status as the station last read it. Immutable.
 */
public final class DoorSnapshot
{
   public final Boolean online;
   public final Boolean unlocked;
   public final Boolean open;
   public final boolean forced;
   public final boolean held;

   public DoorSnapshot(Boolean online, Boolean unlocked, Boolean open, boolean forced, boolean held)
   {
      this.online = online;
      this.unlocked = unlocked;
      this.open = open;
      this.forced = forced;
      this.held = held;
   }

   /** True when at least one of online, unlocked and open was read. */
   public boolean isKnown()
   {
      return online != null || unlocked != null || open != null;
   }
}
