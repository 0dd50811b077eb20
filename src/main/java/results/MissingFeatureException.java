/*
 * Signals that a required Play services Feature is not available. The message reads "Missing "
 * followed by String.valueOf of the feature, or "Missing null" when there is none.
 */
package results;

public final class MissingFeatureException extends UnsupportedOperationException {

    private final com.google.android.gms.common.Feature feature;

    public MissingFeatureException(com.google.android.gms.common.Feature feature) {
        this.feature = feature;
    }

    @Override
    public String getMessage() {
        return "Missing ".concat(String.valueOf(this.feature));
    }
}
