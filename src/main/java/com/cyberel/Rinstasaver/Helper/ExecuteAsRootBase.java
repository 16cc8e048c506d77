/*
 * Two static helpers. One probes for root by running id in an su shell. The other hands the
 * external .cache folder to TwoFragment.execute and returns its result.
 */
package com.cyberel.Rinstasaver.Helper;

import android.os.Environment;
import android.util.Log;

import com.cyberel.Rinstasaver.Fragments.TwoFragment;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;

/**
 * Root access through the device's su.
 */
public class ExecuteAsRootBase {

    /**
     * True when su starts a shell that answers "id" with uid 0; false when su is missing, refuses
     * or answers nothing.
     */
    public static boolean canRunRootCommands() {
        try {
            Process suProcess = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());
            BufferedReader in = new BufferedReader(new InputStreamReader(suProcess.getInputStream()));
            // Sends id and reads one line of output before sending exit. readLine blocks until the
            // shell answers or its output closes, and a closed output gives null.
            os.writeBytes("id\n");
            os.flush();
            String answer = in.readLine();
            os.writeBytes("exit\n");
            os.flush();
            // waitFor returns once the shell has run exit, and destroy then releases the process.
            suProcess.waitFor();
            suProcess.destroy();
            return answer != null && answer.contains("uid=0");
        } catch (Exception ex) {
            Log.w("ROOT", "Can't get root access", ex);
            return false;
        }
    }

    /**
     * Copies Instagram's image cache into (external storage)/.cache/images/ and removes it from
     * the cache, through TwoFragment's su shell.
     */
    public static boolean execute() {
        // The path is passed without a trailing separator, unlike the paths that mvcp and getslist
        // take.
        return TwoFragment.execute(Environment.getExternalStorageDirectory().getPath() + "/.cache");
    }
}
