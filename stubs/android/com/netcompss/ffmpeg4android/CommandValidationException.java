/*
 * Stand-in for the ffmpeg4android library (not served): a command that is not an ffmpeg
 * command.
 */
package com.netcompss.ffmpeg4android;

public class CommandValidationException extends Exception {

    public CommandValidationException(String message) {
        super(message);
    }
}
