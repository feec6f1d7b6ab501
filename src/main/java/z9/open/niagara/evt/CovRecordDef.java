/*
 * An immutable time-and-value pair; CovHistoryWatermark orders and deduplicates deliveries by
 * getTimeMillis alone, so two samples at the same millisecond differ only by their position within
 * a read.
 */
package z9.open.niagara.evt;

/**
 * One boolean history sample: its timestamp and value.
 */
public final class CovRecordDef
{
   private final long timeMillis;
   private final boolean value;

   public CovRecordDef(long timeMillis, boolean value)
   {
      this.timeMillis = timeMillis;
      this.value = value;
   }

   /** The sample time in millis since the epoch. */
   public long getTimeMillis() { return timeMillis; }

   /** The boolean sample value. */
   public boolean getValue() { return value; }

   @Override
   public String toString()
   {
      return "CovRecordDef{t=" + timeMillis + " value=" + value + "}";
   }
}
