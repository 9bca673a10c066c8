/*
 * Does the size and time arithmetic for exports and throws IllegalArgumentException with a
 * user-facing message whenever an input is rejected.
 */
package com.dalsaro.oem;

public final class MediaPlan {
    private MediaPlan(){}
    /**
     * Spends 90% of the byte budget across the duration and subtracts 128 kbps for audio. For
     * example, 10_000_000 bytes over 60 s with audio gives 1_200_000 − 128_000 = 1_072_000 bps,
     * with a cap of 40 Mbps.
     */
    public static int videoBitrate(long maxBytes,long durationMs,boolean hasAudio){
        if(maxBytes<100_000||durationMs<=0) throw new IllegalArgumentException("Choose a valid size and video.");
        double bits=maxBytes*8.0*0.90d/(durationMs/1000.0)-(hasAudio?128_000:0);
        if(bits<80_000)throw new IllegalArgumentException("That size is too small for this duration. Choose a larger MB limit.");
        return (int)Math.min(40_000_000,bits);
    }
    public static long parseSeconds(String value,long durationMs){double seconds;try{seconds=Double.parseDouble(value.trim());}catch(Exception e){throw new IllegalArgumentException("Enter times in seconds, such as 12.500.");}
        if(Double.isFinite(seconds)&&!(seconds<0.0)){double ms=seconds*1000.0; if(!(ms>durationMs))return Math.round(ms);}
        throw new IllegalArgumentException("Time must be within this recording.");}
    public static void validateClip(long start,long end,long durationMs){if(start<0||end>durationMs||end-start<100)throw new IllegalArgumentException("Choose at least 0.1 seconds, within the recording.");}
}
