/*
 * Runs a shred session over internal storage, external storage or both, one ShredWorker at a time,
 * and reports its state to a Handler as messages. The constructor makes a temp file for each
 * chosen medium and builds a worker for it. startSession starts the internal worker first, and
 * onShredComplete then chains to the external one unless cancelShred was called. Each started
 * worker gets its own thread plus a ProgressTimer thread. The getters poll the current worker and
 * timer, falling back to fixed values while none is set, and the AsyncTask background method does
 * no work.
 */
package com.galmelin.android.shredit;

import common.ProgressSource;
import common.ShredState;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class ShredTask extends AsyncTask implements ProgressSource {
    private ShredWorker internalWorker;
    private ShredWorker externalWorker;
    private ShredWorker currentWorker;
    public boolean failed = false;
    private boolean mediaError = false;
    private String errorMessage = "Unknown error";
    private ShredState state = ShredState.Unknown;
    private boolean useInternal;
    private boolean useExternal;
    private Handler handler;
    private static final String externalStorageDir;
    private static final String rootDirectory;
    private Thread workerThread;
    private ProgressTimer progressTimer;
    private boolean cancelled = false;

    static {
        externalStorageDir =  Environment.getExternalStorageDirectory().toString();
        rootDirectory = Environment.getRootDirectory().toString();
    }

    ShredTask(  ShredMode mode, boolean useInternal, boolean useExternal, int passes, Handler handler)
    {
        File f;
        // The handler is stored first because sendState on the next line posts through it.
        this.handler = handler;
        sendState(ShredState.Initialzing);
        this.useInternal = useInternal;
        this.useExternal = useExternal;
        String rootDir = null;
        if (useInternal) {
            f = null;
            try {
                // Without a directory the temp file goes to the default temp location; the suffix
                // is the current time in milliseconds.
                f = File.createTempFile("shredit", "" + Calendar.getInstance().getTimeInMillis());
                rootDir = rootDirectory;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A missing file sends Error, turns this medium off and leaves its worker null, so
            // startSession skips it.
            if (f == null || ! f.exists()) {
                mediaError = true;
                errorMessage = "Unable to open internal media.";
                onError();
                this.useInternal = false;
                failed = true;
            } else
                 internalWorker = new ShredWorker(rootDir, f, mode,  passes);
        }

        if (useExternal) {
            f = null;
            try {
                // The hidden temp file is created directly in the external storage directory,
                // which also becomes the worker's root path.
                f  = File.createTempFile(".shredit", "" + Calendar.getInstance().getTimeInMillis(), new File(rootDir = externalStorageDir));
            } catch (IOException e) {
                e.printStackTrace();
                }
                if (f == null || ! f.exists())
                {
                    mediaError = true;
                    errorMessage = "Unable to open external media.";
                    onError();
                    this.useExternal = false;
                    failed = true;
                }
                else
                  externalWorker = new ShredWorker(rootDir,  f,  mode, passes );
         }
    }

    private void sendState(ShredState state )
    {
        Message message = Message.obtain();
        // Only the ordinal is sent, so receivers map it back by position and the order of
        // ShredState constants must stay stable.
        message.what = state.ordinal();
        this.handler.sendMessage(message);
    }

    @Override
    public long getCurrentSize() {
        if (currentWorker == null)
            return 0;
        if (! currentWorker.isRunning())
            return getTotalSize();
        // Progress is scaled to the fixed total of 100000, so a completed fraction of 0.375
        // reports 37500. A worker that has stopped reports the full total.
        return (long) (getProgress() * getTotalSize());
    }

    @Override
    public long getTotalSize() {
        // A fixed scale for the ProgressTimer estimate, not a byte count.
        return  100000;
    }

    void cancelShred()
    {
         cancelled = true;
        currentWorker.cancel();
        progressTimer.stop();
    }

    protected Long runInBackground(String... params)
    {
        return null;
    }


    /**
     * Returns whatever runInBackground returns, which is always null; the shredding happens on the
     * threads startWorker creates.
     */
    protected Object doInBackground(Object[] params) {
        return runInBackground((String[]) params);
    }

    public boolean isIdle() {
        return (currentWorker == null);
    }
    public long getFreeBytes() {
        if (currentWorker == null)
            return 0;
        return currentWorker.getFreeBytes();
    }
    /**
     * A media error message is returned once and then cleared. Otherwise the worker's status
     * message is fetched and cached in errorMessage.
     */
    public String getErrorMessage() {
        if (currentWorker == null && ! mediaError)
            return "An internal error occured";
        else if (mediaError) {
            mediaError = false;
            return errorMessage;
        } else
            return ( errorMessage = currentWorker.getStatusMessage());
    }
    public int getTotalPasses() {
        if (currentWorker == null)
            return 0;
        return currentWorker.getTotalPasses();
    }
    public int getPassNumber() {
        if (currentWorker == null)
            return 0;
        return currentWorker.getPassNumber();
    }
    public ShredMode getMode() {
        if (currentWorker == null)
            return ShredMode.Mireth;
        return currentWorker.getMode();
    }
    public double getProgress() {
        if (currentWorker == null)
            return 100;
        return currentWorker.getPercentComplete();
    }

    /**
     * Adds the 6-second pause the worker sleeps after each pass, for each pass still to come, to
     * the timer's estimate. For example, 7 total passes at pass 3 add 4 × 6000 ms = 24 s.
     */
    public double getEstimatedTimeRemaining() {
        if (currentWorker == null)
            return 0;
        if (! currentWorker.isRunning())
            return 0;
        double pauseSeconds =  6000 * (currentWorker.getTotalPasses() - currentWorker.getPassNumber());
        pauseSeconds = pauseSeconds / 1000;
        return pauseSeconds + progressTimer.estimateRemainingTime();
    }

    public long getBytesWritten() {
        if (currentWorker == null)
            return 0;
        return currentWorker.getBytesWritten();
    }

    public boolean isRunning() {
        if (currentWorker == null)
            return false;
        return currentWorker.isRunning();
    }

    public boolean isWarmingUp()
    {
        return progressTimer.isWarmingUp();
    }

    void setDodPostamble (boolean enabled)
    {
        // The flags go to both workers so a chained external run shreds with the same settings;
        // changing them while a worker runs throws.
        if (currentWorker != null && currentWorker.isRunning())
            throw  new IllegalStateException("Cannot modify flags while a shredTaskInstance is running");
        if (internalWorker != null)
            internalWorker.setDodPostamble(enabled);
        if (externalWorker != null)
            externalWorker.setDodPostamble(enabled);
    }
    void setDoePostamble (boolean enabled)
    {
        if (currentWorker != null && currentWorker.isRunning())
            throw  new IllegalStateException("Cannot modify flags while a shredTaskInstance is running");
        if (internalWorker != null)
            internalWorker.setDoePostamble(enabled);
        if (externalWorker != null)
            externalWorker.setDoePostamble(enabled);
    }
    void setVerifyWrites (boolean enabled)
    {
        if (currentWorker != null && currentWorker.isRunning())
            throw  new IllegalStateException("Cannot modify flags while a shredTaskInstance is running");
        if (internalWorker != null)
            internalWorker.setVerifyWrites(enabled);
        if (externalWorker != null)
            externalWorker.setVerifyWrites(enabled);
    }

   private void startWorker()
    {
        // The listener is set before the thread starts so the worker's callbacks reach this task.
        // A new timer for each worker restarts the elapsed time.
        currentWorker.setListener(this);
        progressTimer = new ProgressTimer(this, 200);
        workerThread = new Thread(currentWorker);
        workerThread.start();

        Thread progressThread = new Thread(progressTimer);
            progressThread.start();
    }

    void startSession() {
              System.out.println("Started shed session");
              // Internal storage takes precedence; with neither medium usable no worker starts and
              // currentWorker stays null.
              if (useInternal)
              {
                  System.out.println("Started internal shredTaskInstance");
                  currentWorker = internalWorker;
               }
              else if (useExternal)
              {
                  System.out.println("Started external shredTaskInstance");
                  currentWorker = externalWorker;
                 }
              else  return;

             startWorker();
        }

    public void onShredCanceled() {
        sendState(ShredState.Canceled);
        progressTimer.stop();
    }

    public void onShredComplete() {
            // Called on the worker's thread when its run ends. After the internal worker finishes,
            // it stops the old timer and starts the external worker with a fresh one.
            if (currentWorker == internalWorker && useExternal && ! cancelled) {
                System.out.println("Started external shredTaskInstance");
                currentWorker = externalWorker;
                progressTimer.stop();
                startWorker();
             } else {
                sendState(ShredState.Completed);
                progressTimer.stop();
            }
    }

       public void onError() {
        failed = true;
        // The timer can still be null when the constructor reports a media error.
        if (progressTimer != null)
            progressTimer.stop();
        sendState(ShredState.Error);
    }

    /**
     * True once the task has failed, through a media error or an error its worker reports.
     */
    public boolean isAborted() {
        return failed;
    }

    public void onShredProgress(long currentSize, long totalSize) {
        // The sizes are ignored; the message only prompts the receiver to poll the getters.
        sendState(ShredState.ProgressUpdate);
        }
}
