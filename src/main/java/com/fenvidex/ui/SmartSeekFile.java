package com.fenvidex.ui;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Finds files by their ending on the device's storage. */
public class SmartSeekFile {
    /** The paths of the files whose names end with ending, or null when there are none. */
    public String[] seek(String ending) {
        List<String> found = new ArrayList<>();
        // The ending is lowered once here and each name is lowered in the walk, so "VCF" also
        // matches card.vcf.
        seek(Environment.getExternalStorageDirectory(), ending.toLowerCase(), found, 0);
        return found.isEmpty() ? null : found.toArray(new String[0]);
    }

    private void seek(File dir, String ending, List<String> found, int depth) {
        // The storage root is depth 0, so folders at most 8 levels below it are listed. Folders
        // that listFiles cannot read return null and are skipped.
        File[] files = dir == null || depth > 8 ? null : dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory())
                seek(file, ending, found, depth + 1);
            else if (file.getName().toLowerCase().endsWith(ending))
                found.add(file.getPath());
        }
    }
}
