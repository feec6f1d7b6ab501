/*
 * Checks that every access-activity outcome loads with its codes and resolves from its ordinal.
 */
package z9.open.niagara.evt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z9.spcore.proto.SpCoreProtoEnums.EvtCode;
import z9.spcore.proto.SpCoreProtoEnums.EvtSubCode;

public class AccessActivityTest
{
   @Test
   public void ordinalsResolveToTheirEventCodes()
   {
      // Each ordinal must resolve to the constant at that same position, so the enum order is
      // bound to the station's ordinal numbering.
      for (int ordinal = 0; ordinal < AccessActivity.values().length; ordinal++)
      {
         assertEquals(ordinal, AccessActivity.fromNiagaraOrdinal(ordinal).ordinal());
      }
      // Ordinal 15 is a grant that also carries duress as its secondary code.
      AccessActivity duress = AccessActivity.fromNiagaraOrdinal(15);
      assertTrue(duress.isGrant());
      assertEquals(EvtCode.EvtCode_DURESS, duress.secondaryCode());
      assertEquals(EvtSubCode.EvtSubCode_ACCESS_DENIED_NO_PRIV, AccessActivity.fromNiagaraOrdinal(6).subCode());
      // An ordinal past the end resolves to UNKNOWN instead of throwing.
      assertEquals(AccessActivity.UNKNOWN, AccessActivity.fromNiagaraOrdinal(99));
      assertFalse(AccessActivity.MANUAL_OVERRIDE.emits());
      // An exit request emits an event but does not count as a grant.
      assertTrue(AccessActivity.EXIT_REQUEST.emits() && !AccessActivity.EXIT_REQUEST.isGrant());
   }
}
