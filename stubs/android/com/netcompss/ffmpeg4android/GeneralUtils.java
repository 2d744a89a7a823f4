/*
 * Stand-in for the ffmpeg4android library (not served): turns a command line into its
 * arguments.
 */
package com.netcompss.ffmpeg4android;

public class GeneralUtils {

    public static String[] utilConvertToComplex(String command) {
        return command.trim().split("\\s+");
    }
}
