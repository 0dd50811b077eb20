/*
 * Tracks elapsed wall-clock time on its own thread and turns it into a remaining-time estimate
 * from a ProgressSource's current and total sizes. run waits a fixed 30-second warm-up, then adds
 * one interval per loop until stop clears the active flag. estimateRemainingTime reads the
 * accumulated seconds from other threads, which is why those fields are volatile.
 */
package com.galmelin.android.shredit;

import common.ProgressSource;

public class ProgressTimer implements Runnable {
    private ProgressSource source;
    private int intervalMillis;
    volatile double elapsedSeconds;
    private volatile boolean active = false;
    private boolean warmingUp;
    private double remainingEstimate = 0.0;
    private int step = 1;

    public double estimateRemainingTime()
    {
        long
                currentProgress = source.getCurrentSize(),
                totalProgress = source.getTotalSize();
        // Linear extrapolation: 60 s elapsed at 25000 of 100000 gives 0.0024 s per unit, and 75000
        // remaining units give 180 s. At currentProgress 0 the double division yields Infinity, or
        // NaN if no time has elapsed.
        double secondsPerUnit =  elapsedSeconds / currentProgress;
        return (totalProgress - currentProgress) * secondsPerUnit;
    }

    public boolean isWarmingUp()
    {
        return warmingUp;
    }

    ProgressTimer(ProgressSource source, int  intervalMillis)
    {
        // Intervals under 10000 ms are raised to 10000, so the 200 passed by ShredTask becomes
        // 10000.
        this.intervalMillis = 10000;
        this.elapsedSeconds = 0.0;
        this.source = source;
        if (intervalMillis  <  this.intervalMillis)
            this.intervalMillis = this.intervalMillis;
        else
            this.intervalMillis = intervalMillis;

    }
    public void stop() { active = false; }

    @Override
    public void run() {
        active = true;
        warmingUp = true;
        try {
            Thread.sleep(30000);  //30 seconds
        }catch ( InterruptedException ex) {ex.printStackTrace(); }
        elapsedSeconds +=30;

       warmingUp =  false;
        // stop is only seen after the current sleep ends, and an interrupted sleep still counts as
        // a full interval.
        while (active) {
             try
            {
                Thread.sleep(intervalMillis);
            }catch ( InterruptedException ex) {

                ex.printStackTrace();
             }

            elapsedSeconds += intervalMillis / 1000.0;
         }
    }
}
