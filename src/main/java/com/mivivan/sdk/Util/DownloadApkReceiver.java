/*
 * Installs the update apk when the download manager reports a completed download, ignoring
 * completions of any other download.
 */
package com.mivivan.sdk.Util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivivan.sdk.AppUpdate;

/**
 * 下载完成广播：本次更新下载的 apk 完成后安装
 */
public class DownloadApkReceiver extends BroadcastReceiver {
    /**
     * dm and enqueue are static and must be set by the code that starts the download before this
     * broadcast arrives. While dm is null, every broadcast is ignored.
     */
    public static DownloadManager dm;
    public static long enqueue;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, which is then compared with enqueue like any other id.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()) || dm == null || id != enqueue) {
            return;
        }
        SdkUtil.LogInfo("DownloadApkReceiver", "apk downloaded: " + id);
        AppUpdate.installApk(dm.getUriForDownloadedFile(id));
    }
}
