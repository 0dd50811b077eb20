/*
 * Overwrites a volume's free space by repeatedly filling one temp file with a pattern until writes
 * fail, then deleting it. run sizes the volume, performs the regular passes from the mode and then
 * the optional DoD and DOE postambles, each through writePass. writePass reopens and truncates the
 * file, writes until the disk is full or running turns false, and pauses before the next pass.
 * Other threads read the progress fields through the getters, and the end of run reports a cancel,
 * an error or completion to the ShredTask listener.
 */
package com.galmelin.android.shredit;

import common.ProgressSource;

import android.os.StatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class ShredWorker implements Runnable, ProgressSource {

    private int totalPasses;
    private ShredTask listener;
    private File file;
    private ShredMode mode;
    private int passNumber;
    private int passes;
    private long freeBytes;
    private final int bufferSize = 4096;
    private long blockSize;
    private StatFs fileStats;
    private File pathFile;
    private FileOutputStream stream;
    private final int unsetPass = -1;
    private long availableBlocks;
      private boolean running = true;
    private String statusMessage= "Unknown Error";
    private boolean dodPostamble = false;
    private boolean verifyWrites = false;
    private boolean doePostamble = false;

    ShredWorker( String path, File file, ShredMode mode, int passes) {
        this.passes = passes;
        pathFile = new File(path);
        this.file = file;
        this.mode = mode;
        if (this.file == null) {
               try {
                  // When the caller passes no file, one is created in the default temp location; a
                  // failure leaves file null.
                  this.file = File.createTempFile("ShreditTemporaryFile", "tmp");
              } catch (IOException ex) {
              }
        }
        stream = null;
    }


    private void writeAndMeasure(StatFs fileStats, byte pattern[]) throws  IOException
    {
        stream.flush();
        // Keeps writing and refreshing the free-byte and block counts until a write throws, which
        // passes the failure back to writePass. It returns normally only after running turns
        // false.
        while(running){
            stream.write(pattern);

            freeBytes = fileStats.getFreeBytes();
            availableBlocks = fileStats.getAvailableBlocksLong();
         }
        reportProgress();
    }

    private void closeAndDelete() throws IOException
    {
        if (stream != null)
            stream.close();
        file.delete();
    }

    private byte[]  generatePattern(int size, ShredMode mode, int pass)
    {
        Random rand = new Random();
        byte[] buffer;
        // The pass selects a pattern cyclically, so with a single pattern every pass uses index 0.
        byte[] source = mode.getPattern(pass % mode.getPatternCount());
        int patternLength = source.length;
        int remainder = size % patternLength;
        // The buffer is trimmed to a whole number of pattern copies: 4096 bytes with a 3-byte
        // pattern leaves remainder 1 and a 4095-byte buffer.
        if (remainder != 0)
            size -= remainder;
          buffer = new byte[size];

        for (int i = 0; i < size; i++)
        {
            byte sourceByte = source[i % patternLength];
            // Bytes equal to 0xFF, which is -1 as a signed byte, are replaced by random bytes.
            if (sourceByte == -1)
                buffer[i] = (byte)  rand.nextInt();
            else
                buffer[i] = sourceByte;
        }
        return buffer;
    }

    private void runDodPostamble()
    {
        System.out.println("Doing dod postamble");
        // mode is switched for each pass so getMode reports the postamble pattern, then restored
        // afterwards.
        ShredMode savedMode = mode;
        stream = openTempStream();
        writePass(generatePattern(bufferSize, mode = ShredMode.Zeros,0));
        writePass(generatePattern(bufferSize, mode = ShredMode.Ones,0));
        writePass(generatePattern(bufferSize, mode = ShredMode.Random,0));

        mode = savedMode;
    }

    private FileOutputStream openTempStream()
    {
        file.deleteOnExit();
        FileOutputStream fos = null;
        // The stream opened before is closed first, so that none is left open.
        try {
            if (stream != null)
                stream.close();
        } catch (IOException ex) {
        }
        try {
            // Opening with append false and truncating makes every pass start from an empty file;
            // any failure returns null.
            fos = new FileOutputStream( file, false);
            fos.getChannel().truncate(0);
            fos.flush();

        } catch (FileNotFoundException ex) {
            System.err.println( "Couldn't create temporary file" );
        } catch (IOException ex) {
            System.err.println( "Couldn't open temporary file" );
        }
       return fos;
    }

    private int computeTotalPasses()
    {
        // Adds three passes for each enabled postamble, then takes the larger of that and the
        // requested count. With both postambles, 3 requested gives 6 and 7 requested gives 7.
        if (doePostamble)
            totalPasses+=3;
        if (dodPostamble )
            totalPasses+=3;
        totalPasses = Math.max(passes, totalPasses);
        return totalPasses;
    }
    private final int updateInterval = 500;
    private int updateCounter = 0;
    private void maybeUpdateProgress()
    {
        // Reports on the first write and then on every 500th; with 4096-byte buffers that is about
        // every 2 MB.
        if (updateCounter%updateInterval == 0)
            reportProgress();
        updateCounter +=1;
    }

    private void reportProgress()
    {
        if (listener != null)
            listener.onShredProgress(file.length(), freeBytes);
    }

    private void pauseBriefly()
    {
        try {
            // ShredTask's remaining-time estimate assumes this 6-second pause per pass.
            Thread.sleep(6000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void fillRemainingSpace()
    {
        try {
            stream.flush();
        } catch (IOException ex) {
        }

        try {
            // Single bytes fill whatever space a full buffer could not; the write failure ends the
            // loop.
            while (true)
               stream.write(0);

        } catch (IOException ex) {
            reportProgress();
        }
    }

    private void writePass(byte pattern[])
    {
        stream = openTempStream();
        // A temp file that can't be opened stops the run, which then reports an error.
        if (stream == null) {
            statusMessage = "Could not open temporary path";
            running = false;
            return;
        }
           try {

                // The loop ends only by a cancel or by a write failure, normally when the disk is
                // full.
                while (running) {
                     stream.write(pattern);
                    maybeUpdateProgress();
               }

                // Reached only after a cancel, and the pass number is then left unchanged.
                closeAndDelete();
            }
            catch (IOException ex)
            {
                try {
                    // After the first failure, writing is retried until it fails again. The last
                    // bytes are then filled one at a time before the file is closed and deleted.
                    writeAndMeasure(fileStats, pattern );
                }
                catch (IOException ex2)
                {

                        fillRemainingSpace();

                    try {
                        stream.close();
                    } catch (IOException ex3) {
                        System.out.println("I/O:" + ex3.getMessage());
                    }
                    reportProgress();

                    try {
                        closeAndDelete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    System.out.println("Done Pass");
                }
                // A fresh stream is opened and the 6-second pause is taken before the pass counter
                // advances.
                stream = openTempStream();
                pauseBriefly();
                passNumber+=1;
            }
    }

    @Override
    public long getCurrentSize() {
        if (! file.exists())
            return freeBytes;
       else
            return  file.length();
    }

    @Override
    public long getTotalSize() {
        return freeBytes;
    }

    public void cancel()
    {
        // Write loops see this after their current write. cancelRequested lets run tell a cancel
        // apart from a stop caused by a failed open.
        running =false;
        cancelRequested = true;

    }
    public long getFreeBytes() {
        return freeBytes;
    }

    public int getPassNumber()
    {
        return passNumber;
    }

    public String getStatusMessage() { return statusMessage; }

    public int getTotalPasses()
    {
        return totalPasses;
    }

    public double getProgress()
    {
        long bytesWritten = getBytesWritten();

        if (bytesWritten == 0)
            return 1.0;
        else {
            // The fraction of the free space measured at start that the temp file now fills,
            // capped at 1.0. When the worker is not running, getBytesWritten returns freeBytes, so
            // this is 1.0.
            double result = (double) bytesWritten / getFreeBytes();

            if (result > 1.0)
                return 1.0;
            else
                return result;
        }
    }

    public ShredMode getMode()
    {
        return mode;
    }

    public  double getPercentComplete()
    {
        // Combines the current pass's fraction with the completed passes: 4 total passes, pass 2
        // at 0.5 gives 0.5/4 + 1/4 = 0.375.
        double progressValue = getProgress() / getTotalPasses() +  ((double) (getPassNumber()-1))/ getTotalPasses();

        if (progressValue > 100)
            progressValue = 100;
        return  progressValue;
    }

    public long getBytesWritten()
    {
        if (! running )
            return freeBytes;
        else
            return file.length();
    }
    public boolean isRunning()
    {
        return running;
     }

    void setListener (ShredTask listener)
    {
        this.listener = listener;
    }

    private boolean cancelRequested;

    public void run() {
        statusMessage = "Unknown Error";
        byte pattern[];
        System.out.println("Started Shred job path= " + file.getAbsolutePath());
        // Without the temp file nothing is written and the listener hears an error.
        if (!file.exists()) {
            statusMessage = "Could not open temporary path";
            listener.onError();
            return;
        }
        fileStats = new StatFs(file.getPath());
        long blocks = fileStats.getAvailableBlocks();
        long blockSize = fileStats.getBlockSize();
        freeBytes = blocks * blockSize;
        this.blockSize = blockSize;
            freeBytes = fileStats.getFreeBytes();
            this.blockSize = fileStats.getBlockCountLong();
        passNumber = 1;
        int regularPasses = computeTotalPasses();
        totalPasses = regularPasses;
        // The postamble passes are taken out again, so the 6 above leaves 0 regular passes and the
        // 7 leaves 1.
        if (doePostamble)
            regularPasses -= 3;
        if (dodPostamble)
            regularPasses -= 3;
        // Do passes
         stream = openTempStream();
         passNumber = 1;
        for ( int pass= 0; pass < regularPasses; pass++)
         {
            pattern = generatePattern(bufferSize, mode,
                    pass % mode.getPatternCount());

            System.out.println(pass + "/" + totalPasses + "===== Begin Writing:" + mode.getPatternLabel(pass % mode.getPatternCount()) + "=====");
            writePass(pattern);
        }
        if (dodPostamble)
            runDodPostamble();
        if (doePostamble)
        {
            System.out.println("Doing DOE postamble");
            stream = openTempStream();
            Random rng = new Random();
            byte[] buffer = new byte[bufferSize];
            // Two random passes come first. mode is set to Random so getMode reports it, and it is
            // not restored afterwards.
            mode = ShredMode.Random;
            rng.nextBytes(buffer);
            writePass(buffer);
            rng.nextBytes(buffer);
            writePass(buffer);
            byte specialChar = 0;
            // The third DOE pass repeats the bytes 'D', 'O', 'E', 0 across the buffer.
            for (int i = 0; i < bufferSize; i++)
            {
                switch (i % 4)
                {
                    case 0:
                        buffer[i] = (byte) 'D';
                        break;
                    case 1:
                        buffer[i] = (byte) 'O';
                        break;
                    case 2:
                        buffer[i] = (byte) 'E';
                        break;
                    case 3:
                        buffer[i] = specialChar;
                        break;
                }

            }
            writePass(buffer);
        }
         try {
            // Final cleanup; if closing fails, the file is still deleted.
            closeAndDelete();
            System.out.println("Cleaned up");
        } catch (IOException ex) {
            file.delete();
        }

        if (cancelRequested)
            listener.onShredCanceled();
        // Stopped without a cancel: a temp file could not be opened.
        else if (!running)
            listener.onError();
        else {
            // running is cleared before onShredComplete, which may start the next worker on this
            // same thread, so ShredTask already sees this worker as finished.
            running = false;
            this.listener.onShredComplete();
        }
    }

    public void setDodPostamble(boolean  dodPostamble)
    {
        this.dodPostamble = dodPostamble;
    }

    public void setDoePostamble(boolean  doePostamble)
    {
        this.doePostamble = doePostamble;
    }
    public void setVerifyWrites(boolean  verifyWrites)
    {
        this.verifyWrites = verifyWrites;
    }
}
