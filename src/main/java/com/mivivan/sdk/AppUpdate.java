/*
 * Drives an in-app update prompt for the Activity stored by setContext. updateApk shows a blocking
 * dialog whose OK button, depending on updateType, opens a web page, starts a DownloadManager
 * download, or opens an app-store page. checkUpate decides whether a server version string is
 * newer than the installed one. The download path stores the DownloadManager and the request id in
 * DownloadApkReceiver's static fields and polls them to drive a progress dialog, and installApk
 * launches the package installer. The web, store and install paths finish the Activity and end the
 * process with System.exit.
 */
package com.mivivan.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.mivivan.sdk.Util.DownloadApkReceiver;
import com.mivivan.sdk.Util.SdkUtil;

import java.io.File;

public class AppUpdate {
    /**
     * Shared by every static method here. It is cast to Activity for runOnUiThread and finish, so
     * it must be an Activity and must be set before updateApk or any jump or install call.
     */
    private static Context mContext;



    public static void setContext(Context context) {
        mContext = context;
    }

    /**
     * type 1 html 2 apk 3 market
     *
     * @param downloadUrl
     * @param updateType
     */
    public static void updateApk(final String downloadUrl, final int updateType) {
        // A null or empty URL aborts before any UI is shown. updateType is not checked, so an
        // unknown value still shows the dialog, and its OK button then only dismisses it.
        if (downloadUrl == null || downloadUrl.length() == 0) {
            SdkUtil.LogInfo("downloadUrl不正确");
            return;
        }


        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {

                // Strings are resolved by name at runtime, so the host app must define
                // sdk_update_message, sdk_update_title and sdk_button_ok. A missing name gives id
                // 0, and getString(0) then throws Resources.NotFoundException.
                int update_messageId = mContext.getResources().getIdentifier("sdk_update_message", "string", mContext.getPackageName());
                int update_title = mContext.getResources().getIdentifier("sdk_update_title", "string", mContext.getPackageName());
                int btn_ok = mContext.getResources().getIdentifier("sdk_button_ok", "string", mContext.getPackageName());

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(mContext.getResources().getString(update_messageId));
                builder.setTitle(mContext.getResources().getString(update_title));
                builder.setPositiveButton(mContext.getResources().getString(btn_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With 1 the URL opens in a browser, with 2 the APK is downloaded,
                                // and with 3 downloadUrl is passed as the package of a store app.
                                // Paths 1 and 3 normally end the process before dismiss runs.
                                switch (updateType) {
                                    case 1:
                                        jump2Html(mContext, downloadUrl);
                                        break;
                                    case 2:
                                        download(downloadUrl);

                                        break;
                                    case 3:
                                        //应用商店下载地址
                                        jump2Store(mContext, downloadUrl);
                                        break;
                                    default:
                                        break;
                                }
                                dialog.dismiss();

                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                // Neither an outside touch nor the back key closes the dialog, so the OK button is
                // the only way out.
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        });


    }

    /**
     * 跳转应用商店（跟据包名是否存在）
     *
     * @param context
     * @param pkg
     */
    public static void jump2Store(Context context, String pkg) {
        // The market URI names this app's own package, while pkg limits which app may handle it.
        // For pkg com.example.store, the intent opens that store's page for the current app.
        String packageName = mContext.getPackageName();
        try {
            String url = "market://details?id=" + packageName;
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(pkg);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // If no installed app matches both the URI and the package, the else branch shows a
            // toast instead of starting anything.
            boolean result = SdkUtil.isIntentAvailable(mContext, intent);

            if (result) {
                context.startActivity(intent);
                ((Activity) mContext).finish();
                System.exit(0);
            } else {
                Toast toast = Toast.makeText(context, "未安装应用商店," + "请安装应用商店后进行更新", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                //延时两秒结束进程，以便用户看到提示
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //延时两秒后直接结束进程
                        try {
                            // The exit runs on a separate thread after 2000 ms so the centered
                            // toast stays visible. The process ends whether or not the user does
                            // anything.
                            Thread.sleep(2000);
                            ((Activity) mContext).finish();
                            System.exit(0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } catch (Exception e) {
            // Any exception while building or starting the intent is reported with a long toast,
            // and the process keeps running.
            Toast.makeText(mContext, "跳转应用商店失败，请手动打开应用商店进行更新。",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 跳转网页
     *
     * @param context
     * @param url
     */
    private static void jump2Html(Context context, String url) {
        // Returns quietly on null input. Otherwise the browser starts, and the app is finished and
        // killed at once.
        if (context == null || url == null) return;
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(it);
        ((Activity) mContext).finish();
        System.exit(0);
    }

    /**
     * 检测更新
     *
     * @param serverVersion
     * @return
     */
    public static boolean checkUpate(Context context, String serverVersion) {
        if (serverVersion == null || (serverVersion != null && serverVersion.length() == 0)) {
            SdkUtil.LogInfo("Apk Upate", "isUpate: 缺少新版本信息");
            return false;
        }

        String lastVersion = SdkUtil.getLocalVersion(context);

        // Versions are compared segment by segment as integers over the shorter length. For server
        // 1.2.10 against local 1.2.9, the third segment gives 10 > 9 and the method returns true.
        String[] serverVersionSplit = serverVersion.split("\\.");
        String[] lastVersionSplit = lastVersion.split("\\.");

        int serverVersionSplitLen = serverVersionSplit.length;
        int lastVersionSplitLen = lastVersionSplit.length;

        int minVersionLen = serverVersionSplitLen < lastVersionSplitLen ? serverVersionSplitLen : lastVersionSplitLen;

        for (int i = 0; i < minVersionLen; i++) {

            // Both segments are parsed before the string check, so a non-numeric segment such as
            // 2b throws a NumberFormatException that is not caught here. Segments such as 01 and 1
            // differ as strings but parse equal, so neither branch returns and the loop continues.
            int serverVersionValue = Integer.parseInt(serverVersionSplit[i]);
            int lastVersionValue = Integer.parseInt(lastVersionSplit[i]);
            if (!serverVersionSplit[i].equals(lastVersionSplit[i])) {

                if (serverVersionValue > lastVersionValue) {
                    return true;
                } else if (serverVersionValue < lastVersionValue) {
                    return false;
                }
            }

        }
        return serverVersionSplitLen > lastVersionSplitLen;
    }

    private static void download(String url) {
        // 获取 DownloadManager
        DownloadApkReceiver.dm = (DownloadManager) mContext
                .getSystemService(Context.DOWNLOAD_SERVICE);

        Uri uri = Uri.parse(url);
        if (uri == null) {
            return;
        }

        // 获取 uri的 file
        String[] split = uri.getPath().split("/");
        String fileName = "";
        if (split.length > 0) {
            fileName = split[split.length - 1];
        }

        // 创建请求,地址解析,以及指定保存目录
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));

        // Downloads may use Wi-Fi or mobile data but not roaming, and the file goes to the public
        // Downloads directory. If no segment was found, fileName still holds the initial ""
        // literal, so the name becomes game_ plus the current milliseconds plus .apk.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                .setAllowedOverRoaming(false)// 不允许漫游,节省流量
                .setTitle("game_installer")
                .setDescription("game_installer")
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        fileName=="" ? "game_"+System.currentTimeMillis()+".apk":fileName);

        // The manager and the id are kept statically on DownloadApkReceiver so code outside this
        // method can look up the download. The same id feeds the progress dialog.
        DownloadApkReceiver.enqueue = DownloadApkReceiver.dm.enqueue(request);// 入列(加入下载请求队列)

        // 显示下载对话框
        showDialog(DownloadApkReceiver.enqueue);
    }

    /**
     * Shows a non-cancelable horizontal progress dialog for downloadId. A thread polls
     * DownloadManager every 500 ms until the download completes or fails, then closes the dialog.
     * The file is not installed here.
     */
    public static void showDialog(final long downloadId) {
        final ProgressDialog dialogView = new ProgressDialog(mContext);
        dialogView.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        int download_title = mContext.getResources().getIdentifier("sdk_update_download_title", "string", mContext.getPackageName());
        int download_messageId = mContext.getResources().getIdentifier("sdk_update_download_message", "string", mContext.getPackageName());

        dialogView.setTitle(mContext.getResources().getString(download_title));
        dialogView.setMessage(mContext.getResources().getString(download_messageId));

        dialogView.setMax(100);
        dialogView.setProgress(0);
        dialogView.setSecondaryProgress(0);
        dialogView.setIndeterminate(false);
        dialogView.setCancelable(false);
        dialogView.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming the back key, together with setCancelable(false), keeps the dialog up
                // until the polling thread cancels it.
                if (keyCode == KeyEvent.KEYCODE_BACK) {// 会屏蔽掉back按钮
                    return true;
                } else {
                    return false;
                }
            }
        });
        dialogView.show();
        new Thread() {
            @Override
            public void run() {
                try {
                    // 记录下载进度
                    float progress = 0;
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor cursor = null;
                    while (progress < 1) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        cursor = DownloadApkReceiver.dm.query(query);
                        if (cursor != null && cursor.moveToFirst()) {
                            // A failed download leaves the loop at once and closes the dialog
                            // without showing any message.
                            if (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                                break;
                            }
                            // Progress is a fraction of the total: 3,000,000 of 6,000,000 bytes
                            // gives 0.5, and the bar shows 50. The loop ends once the bytes so far
                            // reach the total.
                            progress = (float) cursor
                                    .getInt(cursor
                                            .getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                                    / (float) cursor
                                    .getInt(cursor
                                            .getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        }

                        dialogView.setProgress((int) (progress * 100));
                        sleep(500);

                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    dialogView.cancel();

                } catch (Exception e) {
                    // Any error while polling, including an interrupted sleep, closes the dialog
                    // and is only logged.
                    dialogView.cancel();
                    SdkUtil.LogInfo("GWSDK", e.toString());
                }

            }

        }.start();
    }

    /**
     * Starts the package installer for the URI with read permission granted, then finishes the
     * Activity and exits the process. A null URI does nothing.
     */
    public static void installApk(Uri apkUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (apkUri != null) {
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(intent);
            ((Activity) mContext).finish();
            System.exit(0);
        }

    }

    public static void installApk(String filepath) {
        File apkFile = new File(filepath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (filepath != null) {
            intent.setDataAndType(Uri.fromFile(apkFile),
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mContext.startActivity(intent);
            ((Activity) mContext).finish();
            System.exit(0);
        }

    }
}
