/*
 * Groups two marker interfaces over the Play services Result and Releasable types with a static
 * set whose weak keys let its members be garbage collected.
 */
package results;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class PendingResults {
    private static final Set activeSet = Collections.newSetFromMap(new WeakHashMap<>());

    public interface SuccessfulResult extends com.google.android.gms.common.api.Result {
    }

    public interface ReleasableResult extends com.google.android.gms.common.api.Releasable {
    }
}
