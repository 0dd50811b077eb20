package results;

public final class MissingFeatureException extends UnsupportedOperationException {

    private final b0.c_2 feature;

    public MissingFeatureException(b0.c_2 feature) {
        this.feature = feature;
    }

    @Override
    public String getMessage() {
        // Yields "Missing " plus the feature's string form, or "Missing null" when it is null.
        return "Missing ".concat(String.valueOf(this.feature));
    }
}
