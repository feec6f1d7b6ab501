package z9.open.niagara.access;

import java.util.Set;

/**
 * Enumerates the records this bridge itself laid in the store, by kind.
 */
public interface AccessRecordEnumerator {

    /** The record kinds that can be enumerated. */
    enum RecordType { CRED, CRED_HOLDER, SCHED, PRIV, HOL }

    /**
     * The unids of this bridge's own records in the store for the given kind. Empty set => none.
     */
    Set<Integer> syncedUnids(RecordType kind);
}
