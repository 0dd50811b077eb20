package common;

import com.galmelin.android.shredit.R;

/**
 * The layouts the app inflates, as aapt numbers them in R.
 */
public final class Layouts {
    public static final int fullscreen = R.layout.fullscreen;
}
