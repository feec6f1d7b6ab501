/*
 * Maps each numbered access-activity outcome to the door event it produces. Each outcome has an
 * event code (a door-access grant or denial, or a named code), an optional sub-code naming the
 * reason, and, for one value, a second code. Callers resolve an incoming ordinal with
 * fromNiagaraOrdinal, check emits() before building an event, and then read evtCode, subCode and
 * secondaryCode. All codes are looked up by name when the enum initializes, so a name absent from
 * the proto enums makes valueOf throw and the enum fail to load.
 */
package z9.open.niagara.evt;

import z9.spcore.proto.SpCoreProtoEnums.EvtCode;
import z9.spcore.proto.SpCoreProtoEnums.EvtSubCode;

public enum AccessActivity
{

   /**
    * A null subCode means the event carries no sub-code; every GRANTED_BUT_* value except
    * GRANTED_BUT_NOT_USED is like this.
    */
   GRANTED(0, granted(), null),

   BADGE_DOES_NOT_EXIST(1, denied(), sub("ACCESS_DENIED_UNKNOWN_CRED_NUM")),
   BADGE_IS_LOST(2, denied(), sub("ACCESS_DENIED_INACTIVE_LOST")),
   BADGE_IS_DISABLED(3, denied(), sub("ACCESS_DENIED_INACTIVE")),
   BADGE_NOT_ASSIGNED(4, denied(), sub("ACCESS_DENIED_NO_CRED_HOLDER")),
   NO_ACTIVE_SCHEDULE(5, denied(), sub("ACCESS_DENIED_OUTSIDE_SCHED")),
   NO_ACCESS_RIGHT(6, denied(), sub("ACCESS_DENIED_NO_PRIV")),
   UNKNOWN_WIEGAND_FORMAT(7, denied(), sub("ACCESS_DENIED_UNKNOWN_CRED_NUM_FORMAT")),
   INVALID_PIN_NUMBER(8, denied(), sub("ACCESS_DENIED_INCORRECT_CONFIRMING_PIN")),
   NO_PIN_NUMBER_ENTERED(9, denied(), sub("ACCESS_DENIED_NO_PIN_PRESENTED")),
   ACCESS_ZONE_DISABLED(10, denied(), sub("ACCESS_DENIED_CONTROLLED_AREA_DISABLED")),
   OCCUPANCY_VIOLATION(11, denied(), sub("ACCESS_DENIED_OCCUPANCY_COUNT_HI")),
   SUPERVISOR_REQUIRED(12, denied(), sub("ACCESS_DENIED_NO_ESCORT_CRED_PRESENTED")),
   ANTI_PASSBACK_VIOLATION(13, denied(), sub("ACCESS_DENIED_APB")),

   /**
    * This is the only granted value that also carries a sub-code.
    */
   GRANTED_BUT_NOT_USED(14, granted(), sub("DOOR_NOT_USED")),
   /**
    * Uses the four-argument constructor: evtCode stays the door-access grant, so isGrant() is
    * true, and secondaryCode adds the duress code.
    */
   GRANTED_BUT_PIN_DURESS(15, granted(), null, code("EvtCode_DURESS")),
   GRANTED_BUT_ANTI_PASSBACK_VIOLATION(16, granted(), null),
   GRANTED_BUT_OCCUPANCY_VIOLATION(17, granted(), null),
   GRANTED_BUT_WAITING_ON_MORE_OCCUPANCY(18, granted(), null),
   GRANTED_BUT_WAITING_ON_PHOTO_ID(19, granted(), null),
   GRANTED_BUT_ACCESS_ZONE_DISABLED(20, granted(), null),
   GRANTED_BUT_SUPERVISOR_REQUIRED(21, granted(), null),
   GRANTED_IF_OCCUPANCY_CORRECTED(22, granted(), null),
   GRANTED_BUT_TRACE(23, granted(), null),

   /**
    * Uses a code other than grant or deny, so emits() is true but isGrant() is false.
    */
   EXIT_REQUEST(24, code("EvtCode_EXIT_REQUESTED"), null),

   MANUAL_OVERRIDE(25, null, null),
   CANCELED(26, null, null),
   CONNECTION_PROBLEM(27, denied(), null),
   GRANTED_BUT_CONNECTION_PROBLEM(28, granted(), null),
   VALIDATION_TIMEOUT_EXPIRED(29, denied(), null),
   INACTIVE_THREAT_LEVEL_GROUP(30, denied(), sub("ACCESS_DENIED_THREAT_LVL")),
   UNLOCK_INPUT(31, null, null),

   /**
    * Both ordinal 32 and any unmatched ordinal resolve here, and both emit a door-access denial
    * with no sub-code.
    */
   UNKNOWN(32, denied(), null),
   DOOR_MODE_DOES_NOT_MATCH(33, denied(), sub("ACCESS_DENIED_DOOR_MODE_BLOCKED")),
   ;

   /** The Niagara-defined ordinal of this value, for {@link #fromNiagaraOrdinal}. */
   private final int niagaraOrdinal;
   /**
    * Null for the three values that emit nothing; this field alone drives emits() and isGrant().
    */
   private final EvtCode evtCode;
   private final EvtSubCode subCode;

   /**
    * A secondary event code to emit ALONGSIDE {@link #evtCode}, or {@code null}. Only ever set for
    * {@link #GRANTED_BUT_PIN_DURESS}, which raises a DURESS event in addition to the (granting)
    * door-access event.
    */
   private final EvtCode secondaryCode;

   /**
    * Leaves secondaryCode null, which is the case for every value but one.
    */
   AccessActivity(int niagaraOrdinal, EvtCode evtCode, EvtSubCode subCode)
   {
      this(niagaraOrdinal, evtCode, subCode, null);
   }

   AccessActivity(int niagaraOrdinal, EvtCode evtCode, EvtSubCode subCode, EvtCode secondaryCode)
   {
      this.niagaraOrdinal = niagaraOrdinal;
      this.evtCode = evtCode;
      this.subCode = subCode;
      this.secondaryCode = secondaryCode;
   }

   public EvtCode evtCode() { return evtCode; }

   public EvtSubCode subCode() { return subCode; }

   /** The additional secondary event code to emit alongside {@link #evtCode()}, or {@code null}. */
   public EvtCode secondaryCode() { return secondaryCode; }

   /** True iff this activity emits an event. MANUAL_OVERRIDE/CANCELED/UNLOCK_INPUT do not. */
   public boolean emits() { return evtCode != null; }

   /**
    * Compares by identity against the grant code, so GRANTED and every GRANTED_BUT_* value count
    * as grants, while denials, EXIT_REQUEST and the null-code values do not.
    */
   public boolean isGrant() { return evtCode == EvtCode.EvtCode_DOOR_ACCESS_GRANTED; }

   /** Resolve from the Niagara-defined ordinal; unknown ordinals map to {@link #UNKNOWN}. */
   public static AccessActivity fromNiagaraOrdinal(int ordinal)
   {
      // Linear scan of the declared values; the ordinals are distinct, so the first match is the
      // only one. For example, 15 gives GRANTED_BUT_PIN_DURESS, while 34 or -1 falls through to
      // UNKNOWN.
      for (AccessActivity a : values())
      {
         if (a.niagaraOrdinal == ordinal)
         {
            return a;
         }
      }
      return UNKNOWN;
   }

   private static EvtCode granted()
   {
      return EvtCode.EvtCode_DOOR_ACCESS_GRANTED;
   }

   private static EvtCode denied()
   {
      return EvtCode.EvtCode_DOOR_ACCESS_DENIED;
   }

   private static EvtCode code(String name)
   {
      // Expects the full constant name, prefix included, unlike sub(), which adds its own prefix.
      return EvtCode.valueOf(name);
   }

   private static EvtSubCode sub(String subCodeName)
   {
      // Prepends the prefix, so "ACCESS_DENIED_APB" looks up EvtSubCode_ACCESS_DENIED_APB; an
      // unknown name throws IllegalArgumentException.
      return EvtSubCode.valueOf("EvtSubCode_" + subCodeName);
   }
}
