package common;

import com.galmelin.android.shredit.R;

/**
 * The string resources the app reads, as aapt numbers them in R.
 */
public final class Strings {
    public static final int cancelledStatus = R.string.cancelledStatus;
    public static final int notAvailable = R.string.notAvailable;
    public static final int prefDodPostamble = R.string.prefDodPostamble;
    public static final int prefDoePostamble = R.string.prefDoePostamble;
    public static final int prefExternalVolume = R.string.prefExternalVolume;
    public static final int prefInternalVolume = R.string.prefInternalVolume;
    public static final int prefMegabytes = R.string.prefMegabytes;
    public static final int prefPassCount = R.string.prefPassCount;
    public static final int prefVerifyWrites = R.string.prefVerifyWrites;
    public static final int prefWipePattern = R.string.prefWipePattern;
    public static final int priceTemplate = R.string.priceTemplate;
    public static final int reconnectLabel = R.string.reconnectLabel;
    public static final int startLabel = R.string.startLabel;
    public static final int stopLabel = R.string.stopLabel;
    public static final int subscribeLabel = R.string.subscribeLabel;
    public static final int subscribedStatus = R.string.subscribedStatus;
    public static final int timeFormat = R.string.timeFormat;
    public static final int versionPrefix = R.string.versionPrefix;
}
