package results;

import com.google.android.gms.common.api.Status;

/**
 * Carries a Status, which is passed unchanged to the superclass.
 */
public class StatusException extends c0.b_2 {
    public StatusException(Status status) {
        super(status);
    }
}
