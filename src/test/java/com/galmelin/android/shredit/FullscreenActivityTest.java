/*
 * Drives FullscreenActivity under Robolectric, building a fresh activity for each test through
 * start() and reading views by id. Under this runner every start reports Disconnected and raises a
 * Billing Error dialog, so tests reach dialogs through ShadowAlertDialog's latest one. After any
 * click whose effect is posted, the main looper is idled again before asserting. Options saved by
 * one activity are read back by a later one in the same application.
 */
package com.galmelin.android.shredit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    /**
     * setup() runs create, start, resume and visible, and the idle then runs callbacks posted
     * during startup, so the billing dialog already exists when this returns.
     */
    private static FullscreenActivity start() {
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(FullscreenActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A retry can replace the dialog, so callers compare instances to tell an old dialog from a
     * new one.
     */
    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startsOnTheAccountTabWithoutTheStore() throws Exception {
        // A file placed in the cache dir before startup must be gone afterwards, which shows that
        // startup empties the cache.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old");
        assertTrue(cached.createNewFile());

        FullscreenActivity activity = start();

        // The done panel is the one shown at first, and idlePanel is INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.donePanel).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.idlePanel).getVisibility());
        assertEquals("Disconnected", text(activity, R.id.statusText));
        assertEquals("Billing Error", shadowOf(latestDialog()).getTitle().toString());
        assertTrue(latestDialog().isShowing());
        assertTrue(text(activity, R.id.copyrightText).contains("" + Calendar.getInstance().get(Calendar.YEAR)));
        assertEquals("Version 1.0", text(activity, R.id.versionText));
        // ShredRunTest picks a mode on this spinner by ShredMode ordinal.
        assertEquals(6, ((Spinner) activity.findViewById(R.id.volumeSpinner)).getCount());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertFalse(cached.exists());
    }

    @Test
    public void billingErrorRetriesAndExits() {
        FullscreenActivity activity = start();
        AlertDialog first = latestDialog();

        // The retry fails the same way, so a new Billing Error dialog replaces the first one,
        // which assertNotSame confirms.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, latestDialog());
        assertEquals("Billing Error", shadowOf(latestDialog()).getTitle().toString());

        // The negative button gives up, and the activity finishes.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tabButtonsShowTheirPanels() {
        FullscreenActivity activity = start();
        // Each row pairs a tab button with the panel it should reveal.
        int[][] tabs = {
                {R.id.firstButton, R.id.idlePanel},
                {R.id.secondButton, R.id.progressPanel},
                {R.id.thirdButton, R.id.donePanel}};
        for (int[] tab : tabs) {
            Button button = activity.findViewById(tab[0]);
            // The tabs are driven by an ACTION_UP touch event at (0,0), not by performClick.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            // Comparing rows by reference makes the clicked row's panel the only one expected
            // VISIBLE.
            for (int[] other : tabs)
                assertEquals(other == tab ? View.VISIBLE : View.INVISIBLE,
                        activity.findViewById(other[1]).getVisibility());
            // Only the pressed tab's colour is checked.
            assertEquals(Color.GREEN, button.getCurrentTextColor());
        }
    }

    @Test
    public void optionsComeBackOnTheNextStart() {
        FullscreenActivity activity = start();
        // Each box starts from whatever state was saved before, so a click toggles it, and the
        // later check compares against the first activity's final state rather than assuming true.
        int[] boxes = {R.id.option1Box, R.id.option2Box, R.id.option3Box,
                R.id.internalVolumeBox, R.id.externalVolumeBox};
        for (int box : boxes)
            activity.findViewById(box).performClick();
        ((Spinner) activity.findViewById(R.id.passSpinner)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.volumeSpinner)).setSelection(4);
        // Idling lets the posted spinner selection callbacks run, so the choices are stored before
        // the second activity reads them.
        shadowOf(Looper.getMainLooper()).idle();

        FullscreenActivity next = start();
        for (int box : boxes)
            assertEquals(((CheckBox) activity.findViewById(box)).isChecked(),
                    ((CheckBox) next.findViewById(box)).isChecked());
        // The external box is expected checked after one click, so it starts unchecked on a fresh
        // install.
        assertTrue(((CheckBox) next.findViewById(R.id.externalVolumeBox)).isChecked());
        assertEquals(2, ((Spinner) next.findViewById(R.id.passSpinner)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) next.findViewById(R.id.volumeSpinner)).getSelectedItemPosition());
    }

    @Test
    public void startWithoutSubscriptionAsksToSubscribe() {
        FullscreenActivity activity = start();
        // Without a subscription Start only prompts, so no pass count appears.
        activity.findViewById(R.id.startButton).performClick();
        AlertDialog alert = latestDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("subscription"));
        assertEquals("", text(activity, R.id.progressCountText));

        // Accepting the prompt tries to subscribe, and with no product available that ends in a No
        // Product dialog.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No Product", shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void bytesShowInMegabytesOrRaw() {
        FullscreenActivity activity = start();
        CheckBox megabytes = activity.findViewById(R.id.megabytesBox);

        megabytes.setChecked(true);
        activity.updateBytes(null, 3 << 20, 2 << 20);
        // The second value, 2<<20 = 2097152 bytes divided by 1048576, is 2.00 to two decimals.
        assertEquals("2.00/2.00 MB", text(activity, R.id.bytesText));

        megabytes.setChecked(false);
        activity.updateBytes(null, 3 << 20, 2 << 20);
        // Unchecked, both values print as plain integers, first over second: 3<<20 = 3145728 and
        // 2<<20 = 2097152.
        assertEquals("3145728/2097152", text(activity, R.id.bytesText));
    }
}
