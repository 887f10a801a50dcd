/*
 * Filters a folder's direct entries by the MIME type that Android's MimeTypeMap gives for the
 * lowercase extension.
 */
package com.ami.util.io.file;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Lists the files of a folder by the kind of their MIME type.
 */
public class FileLister {

    /**
     * The files in folder whose MIME type, judged by the name's extension, is of the given kind:
     * "video" takes video/*. An empty list when the folder doesn't exist.
     */
    public static ArrayList<File> listFiles(File folder, String type) {
        ArrayList<File> result = new ArrayList<>();
        // listFiles gives the entries in no guaranteed order. It gives null when the folder is not
        // a directory or cannot be read.
        File[] files = folder.listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            String name = file.getName();
            // A name without a dot gives lastIndexOf -1, so the whole name is taken as the
            // extension; for example "clip.MP4" gives "mp4".
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // Adding the slash keeps "video" from matching a type such as "videox/...".
            // Directories are skipped even when their name ends in a video extension.
            if (file.isFile() && mimeType != null && mimeType.startsWith(type + "/")) {
                result.add(file);
            }
        }
        return result;
    }
}
