/*
 * Stand-in for the ffmpeg4android library (not served), whose native ffmpeg this host has not:
 * it hands the command on to the machine's ffmpeg (Debian's) in the work folder and waits for
 * it to finish; a run that fails throws.
 */
package com.netcompss.loader;

import android.content.Context;
import android.util.Log;

import com.netcompss.ffmpeg4android.CommandValidationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class LoadJNI {

    public void run(String[] args, String workFolder, Context context) throws CommandValidationException {
        if (args.length < 2 || !args[0].equals("ffmpeg")) {
            throw new CommandValidationException("not an ffmpeg command");
        }
        File folder = new File(workFolder);
        folder.mkdirs();
        try {
            Process process = new ProcessBuilder(args).directory(folder).redirectErrorStream(true)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = output.readLine()) != null) {
                Log.d("ffmpeg4android", line);
            }
            int exit = process.waitFor();
            Log.i("ffmpeg4android", "ffmpeg exited with " + exit);
            if (exit != 0) {
                throw new IllegalStateException("ffmpeg exited with " + exit);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("ffmpeg could not run", e);
        }
    }
}
