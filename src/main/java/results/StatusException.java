/*
 * Wraps a Play services Status in an ApiException so it can be thrown.
 */
package results;

import com.google.android.gms.common.api.Status;

public class StatusException extends com.google.android.gms.common.api.ApiException {
    public StatusException(Status status) {
        super(status);
    }
}
