/*
 * Unpacks a zip from the app's assets into a folder on disk, rebuilding its folders and files.
 * Each entry's path is checked against the target folder before anything is written, and one read
 * buffer serves every entry in turn.
 */
package com.mivivan.sdk.Util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 把 assets 中的 zip 解压到目录
 */
public class UnZipAssets {
    private final String mAssetName;
    private final String mOutDir;
    private final Context mContext;

    public UnZipAssets(String assetName, String outDir, Context context) {
        mAssetName = assetName;
        mOutDir = outDir;
        mContext = context;
    }

    public void unzip() throws IOException {
        File outDir = new File(mOutDir);
        // The asset stream is wrapped here and closed by try-with-resources even when an entry is
        // refused partway, so any entries written before it stay on disk.
        try (ZipInputStream zip = new ZipInputStream(mContext.getAssets().open(mAssetName))) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(outDir, entry.getName());
                // Canonical paths resolve ".." and links, so an entry such as "../x" lands outside
                // the folder and ends the whole unzip with an IOException. An entry naming the
                // folder itself also fails, because the prefix requires a trailing separator.
                if (!file.getCanonicalPath().startsWith(outDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("zip entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created here because a zip need not list a directory entry
                // before the files inside it.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int n;
                    // The read stops at the end of the current entry and returns -1 there, so the
                    // loop copies exactly one file.
                    while ((n = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
