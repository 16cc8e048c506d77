/*
 * File helpers that take a folder and a name separately. copyFile renames to the saved-video
 * pattern, moveFile keeps the name, and deleter removes a file or a whole folder.
 */
package com.cyberel.Rinstasaver.Helper;

import android.util.Log;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Copies, moves and deletes files by folder and name; the folders are joined directly to the
 * names, so they end with a separator. Failures are logged, not thrown.
 */
public class mvcp {

    /**
     * Copies srcDir+name to outDir as Real_instasaver-(name less its last six characters).mp4,
     * e.g. "abc123.clean" becomes Real_instasaver-abc123.mp4.
     */
    public static void copyFile(String srcDir, String name, String outDir) {
        try {
            // A name shorter than six characters makes substring throw. The catch below only logs
            // that, so nothing is copied.
            String target = "Real_instasaver-" + name.substring(0, name.length() - 6) + ".mp4";
            FileUtils.copyFile(new File(srcDir + name), new File(outDir + target));
        } catch (Exception e) {
            Log.e("tag", "Can't copy " + srcDir + name, e);
        }
    }

    /**
     * Moves srcDir+name to outDir+name.
     */
    public static void moveFile(String srcDir, String name, String outDir) {
        // The target folder is created first because renameTo fails when it is missing. renameTo
        // also fails across file systems, and any failure is only logged.
        new File(outDir).mkdirs();
        if (!new File(srcDir + name).renameTo(new File(outDir + name))) {
            Log.e("tag", "Can't move " + srcDir + name + " to " + outDir);
        }
    }

    public static void deleter(String dir, String name) {
        // deleteQuietly deletes folders recursively and never throws, so a missing file is not an
        // error.
        FileUtils.deleteQuietly(new File(dir + name));
    }
}
