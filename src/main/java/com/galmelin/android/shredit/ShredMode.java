/*
 * Defines the overwrite patterns for each shred mode and hands out either the fixed bytes or a
 * fresh random buffer for a pass index, plus a hex label for logging.
 */
package com.galmelin.android.shredit;

import java.util.Random;

public enum ShredMode {
    // A pattern starting with 0xFF is replaced by random bytes
    Mireth( new byte[][] { { (byte) 0xFF,  (byte) 0xFF,  (byte) 0xFF }   }),

    Zeros(   new byte[][] { { 0x00} }),

    ZerosAndOnes(new byte[][] { { 0x55} }),

    Ones(new byte[][] { { (byte) 0xFF }}),

    OnesAndZeros(new byte[][] { {(byte) 170} }),

    Random (new byte[][] {{(byte) 0xFF }});

    private byte[][] patterns;
    public final int noValue = -1;

     ShredMode(byte[][] patterns)
     {
        this.patterns = patterns;
     }

     public int getPatternCount()
     { return patterns.length; }

    byte[] getPattern(int index)  {
        // Any pattern whose first byte is 0xFF yields 256 new random bytes on every call. Mireth,
        // Ones and Random all qualify.
        byte[] pattern = patterns[index > patterns.length ? patterns.length -1 : index];
        // Special case for random patterns
        if (pattern[0] == (byte) 0xff) {
            pattern = new byte[256];
            new Random().nextBytes(pattern);
        }
        return pattern;
    }

    String getPatternLabel(int index)
    {
        if (patterns[index][0] == (byte) 0xff)
            return "";
        if (index < 0)
            index = 0;
        if (patterns.length == 0)
            return "";

        if (index >= patterns.length)
            index = patterns.length - 1;

        String result = "";
        for (int i=0; i< patterns[index].length; i++)
             result+= Integer.toHexString(patterns[index][i]);
        // Integer.toHexString sign-extends bytes, so 170 becomes "ffffffaa" and only the last two
        // characters are kept, giving "0xaa". Likewise 0x55 gives "0x55" and 0x00 gives "0x0".
        result = "0x" + (result.length() > 2 ?  result.substring(result.length()-2) : result);
        return  result;
    }
}
