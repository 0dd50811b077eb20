package common;

import com.galmelin.android.shredit.R;

/**
 * The view ids the app looks up, as aapt numbers them in R.
 */
public final class Ids {
    public static final int bytesText = R.id.bytesText;
    public static final int content = R.id.content;
    public static final int copyrightText = R.id.copyrightText;
    public static final int donePanel = R.id.donePanel;
    public static final int externalVolumeBox = R.id.externalVolumeBox;
    public static final int firstButton = R.id.firstButton;
    public static final int idlePanel = R.id.idlePanel;
    public static final int internalVolumeBox = R.id.internalVolumeBox;
    public static final int megabytesBox = R.id.megabytesBox;
    public static final int option1Box = R.id.option1Box;
    public static final int option2Box = R.id.option2Box;
    public static final int option3Box = R.id.option3Box;
    public static final int overallProgressBar = R.id.overallProgressBar;
    public static final int passSpinner = R.id.passSpinner;
    public static final int passSpinnerRow = R.id.passSpinnerRow;
    public static final int passText = R.id.passText;
    public static final int percentLabel = R.id.percentLabel;
    public static final int percentProgressBar = R.id.percentProgressBar;
    public static final int percentText = R.id.percentText;
    public static final int priceText = R.id.priceText;
    public static final int progressCountText = R.id.progressCountText;
    public static final int progressPanel = R.id.progressPanel;
    public static final int secondButton = R.id.secondButton;
    public static final int statusText = R.id.statusText;
    public static final int subscribeButton = R.id.subscribeButton;
    public static final int thirdButton = R.id.thirdButton;
    public static final int timeLeftText = R.id.timeLeftText;
    public static final int versionText = R.id.versionText;
    public static final int volumeSpinner = R.id.volumeSpinner;
    public static final int volumeSpinnerRow = R.id.volumeSpinnerRow;
}
