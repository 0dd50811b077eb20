/*
 * Each test starts from a subscribed activity with only the internal volume, neither option1 nor
 * option2, pass spinner at 0 and the Zeros mode, then presses the real Start button. The shredding
 * runs on a worker thread that reports back through posts to the main looper. Robolectric delivers
 * those posts only when the looper is idled, so waitFor alternates sleeping with idling until its
 * condition holds or 60 s pass. The last test bypasses the activity and runs a ShredWorker against
 * a ShredTask directly.
 */
package com.galmelin.android.shredit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.galmelin.android.shredit.FullscreenActivity.deleteRecursive;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Shreds through the app's own buttons, behind the subscription check that only a test may set.
 * The test JVM caps each file at 64 MB, so a pass ends there as on a full volume.
 */
@RunWith(RobolectricTestRunner.class)
public class ShredRunTest {
    private FullscreenActivity activity;
    private Button start;

    @Before
    public void startSubscribed() {
        activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Setting the field after startup skips the purchase flow that would otherwise stop Start
        // at a prompt.
        activity.subscribed = true;
        start = activity.findViewById(R.id.startButton);
        check(R.id.internalVolumeBox, true);
        check(R.id.externalVolumeBox, false);
        check(R.id.option1Box, false);
        check(R.id.option2Box, false);
        ((Spinner) activity.findViewById(R.id.passSpinner)).setSelection(0);
        ((Spinner) activity.findViewById(R.id.volumeSpinner)).setSelection(ShredMode.Zeros.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The box is clicked like a user toggle, and only when its state differs, since a click flips
     * whatever state the last run saved.
     */
    private void check(int box, boolean checked) {
        CheckBox view = activity.findViewById(box);
        if (view.isChecked() != checked)
            view.performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            // The deadline is checked before each sleep, so a run that never reports fails the
            // test instead of hanging it.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Without this idle, results posted by the worker would never be delivered and the
            // condition would never change.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<String> tempFiles() {
        // Only names are kept, which is enough to compare the temp directory's contents before and
        // after a run.
        return Arrays.asList(new File(System.getProperty("java.io.tmpdir")).list());
    }

    @Test
    public void onePassCompletes() throws Exception {
        List<String> before = tempFiles();
        start.performClick();
        // While a run is active the Start button acts as Stop.
        assertEquals("Stop", start.getText().toString());
        waitFor(() -> "Shredding complete".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Done", text(R.id.timeLeftText));
        assertEquals("Start", start.getText().toString());
        assertEquals("1 of 1", text(R.id.progressCountText));
        // No new name may remain, so a completed run removes the temp files it wrote.
        assertTrue(before.containsAll(tempFiles()));
    }

    /**
     * Starts a run, presses Stop once it shows progress, and returns the pass count it showed.
     */
    private String passesOfAStoppedRun() throws InterruptedException {
        start.performClick();
        // A non-empty pass count shows the worker has begun, so Stop is pressed during a running
        // pass.
        waitFor(() -> !text(R.id.progressCountText).isEmpty());
        String passes = text(R.id.progressCountText);
        // Pressing the same button again stops the run.
        start.performClick();
        waitFor(() -> "Shredding cancelled".equals(ShadowToast.getTextOfLatestToast()));
        return passes;
    }

    @Test
    public void stopCancelsTheRun() throws Exception {
        passesOfAStoppedRun();
        assertEquals("Cancelled", text(R.id.timeLeftText));
        assertEquals("Start", start.getText().toString());
    }

    @Test
    public void noVolumeChosen() {
        // With neither volume box checked, Start refuses before any work begins.
        check(R.id.internalVolumeBox, false);
        start.performClick();
        assertEquals("Please chose a volume to erase.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void postamblesCountInTotalPasses() throws Exception {
        // The two options raise the total from one pass to six, and the count shown is the first
        // of them.
        check(R.id.option1Box, true);
        check(R.id.option2Box, true);
        assertEquals("1 of 6", passesOfAStoppedRun());
    }

    @Test
    public void passCountParsedFromMirethStandard() throws Exception {
        ((Spinner) activity.findViewById(R.id.passSpinner)).setSelection(3);
        // Position 3 on the pass spinner is a Mireth entry, from which a count of three passes is
        // parsed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 of 3", passesOfAStoppedRun());
    }

    @Test
    public void mediaThatCannotBeOpened() throws Exception {
        // The task keeps the external path it read first; a plain file there takes no temp file.
        Field path = ShredTask.class.getDeclaredField("externalStorageDir");
        // The field is private static, so reflection reads it without an instance, and
        // deleteRecursive clears any directory there so createNewFile can succeed.
        path.setAccessible(true);
        File external = new File((String) path.get(null));
        deleteRecursive(external);
        assertTrue(external.createNewFile());
        try {
            check(R.id.internalVolumeBox, false);
            check(R.id.externalVolumeBox, true);
            start.performClick();
            assertEquals("Unable to open external media.",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // A failed open leaves the button at Start, so no run began.
            assertEquals("Start", start.getText().toString());
        } finally {
            // Removing the plain file in finally restores the path for later tests even when an
            // assertion fails.
            external.delete();
        }
    }

    @Test
    public void workerErrorAbortsTheTask() {
        // A temp path that is missing, or there but not writable (here a folder), aborts the task.
        File folder = new File(System.getProperty("java.io.tmpdir"), "shredit-folder");
        folder.mkdir();
        for (File path : new File[] {new File("/nonexistent/shredit"), folder}) {
            // Here the task only listens, and its Handler posts to the main looper, which is not
            // idled in this test.
            ShredTask task = new ShredTask(ShredMode.Zeros, false, false, 1, new Handler(Looper.getMainLooper()));
            ShredWorker worker = new ShredWorker("/", path, ShredMode.Zeros, 1);
            worker.setListener(task);
            // run() is called on the test thread, so the status message and the task's aborted
            // flag are already set when it returns.
            worker.run();
            assertEquals("Could not open temporary path", worker.getStatusMessage());
            assertTrue(task.isAborted());
        }
        // The folder must be gone afterwards, so the worker's failure removes what stands at its
        // temp path.
        assertTrue(!folder.exists());
    }
}
