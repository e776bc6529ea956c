/*
 * Downloads an H5 SDK zip from a URL into the given directory as h5sdk.zip on AsyncTask's
 * background thread. On success it records the new version and starts UnZipTask on that file. A
 * failed download deletes the partial file and does nothing more.
 */
package com.mivivan.sdk.Util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 下载新版 H5 SDK 到 files 目录，交给 UnZipTask 解压，并记录其版本
 */
public class DownloadSdkTask extends AsyncTask<Void, Void, Boolean> {
    private final String mUrl;
    private final File mDir;
    private final Context mContext;
    private final String mVersion;

    public DownloadSdkTask(String url, File dir, Context context, String version) {
        mUrl = url;
        mDir = dir;
        mContext = context;
        mVersion = version;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File zip = new File(mDir, "h5sdk.zip");
        try (InputStream in = new URL(mUrl).openStream(); OutputStream out = new FileOutputStream(zip)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            SdkUtil.LogErr("DownloadSdkTask", e.toString());
            // Removes the partly written zip so a truncated file is not left for a later unzip.
            zip.delete();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (!ok) {
            return;
        }
        // The version is stored before UnZipTask runs; checkUpate compares server versions against
        // this stored value.
        SdkUtil.setH5SdkVersion(mContext, mVersion);
        new UnZipTask(new File(mDir, "h5sdk.zip").getPath(), mDir.getPath(), mContext, true, mVersion).execute();
    }
}
