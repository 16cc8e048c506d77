/*
 * Reads folder contents for the video list and the image gallery. Both methods return bare names
 * only, which callers join back onto the same folder path.
 */
package com.cyberel.Rinstasaver.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the names in a folder; dir ends with a separator. A missing folder gives an empty list.
 */
public class getslist {

    /**
     * Names in dir, newest (last modified) first.
     */
    public static List<String> getDirectoryList(String dir) {
        // listFiles returns null when dir is missing or is not a folder, and the null check turns
        // that into an empty list.
        File[] files = new File(dir).listFiles();
        List<String> names = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Comparing b to a gives descending order: a file modified at 2000 ms sorts
                    // before one modified at 1000 ms.
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File file : files) {
                names.add(file.getName());
            }
        }
        return names;
    }

    /**
     * Every name in dir, in no particular order.
     */
    public static List<String> getDeleteList(String dir) {
        String[] names = new File(dir).list();
        // Wrapped in an ArrayList so callers can add or remove entries, which the fixed-size list
        // from Arrays.asList would refuse.
        return names == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(names));
    }
}
