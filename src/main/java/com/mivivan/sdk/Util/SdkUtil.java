/*
 * Static helpers shared across the SDK: HTTP POST with retries, MD5 signing of parameter maps,
 * SharedPreferences storage, device and app information, H5 SDK version checks, screenshots and
 * logging. Several methods use the static context from setContext and throw NullPointerException
 * if called before it; the others take a Context argument. Session values live in one preferences
 * file, and the device uuid and H5 SDK version in another. Info logs print only when
 * SDKGlobal.DEBUG is set, but error logs always print.
 */
package com.mivivan.sdk.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.mivivan.sdk.SDKGlobal;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * SDK 工具类：网络请求、签名、本地存储、设备信息、日志
 */
public class SdkUtil {
    private static final String TAG = "GWSDK";
    /**
     * Cleared as a whole by ClearSharedPreferencesData.
     */
    private static final String SESSION_PREFS = "gwsdk_session";
    /**
     * Holds the device uuid and the stored H5 SDK version, and is never cleared here.
     */
    private static final String INFO_PREFS = "gwsdk_info";
    /** assets 中 h5sdk.zip 的版本 */
    private static final String H5SDK_ASSET_VERSION = "1.0.0";
    /**
     * Held for the process lifetime. It must be set before getSharedPreferencesData, getDeviceID,
     * getAPNType, getDisplayMetrics, printToast or startActivityUtil is called.
     */
    private static Context mContext;

    public static void setContext(Context context) {
        mContext = context;
    }

    public static void LogInfo(String msg) {
        if (SDKGlobal.DEBUG) {
            // String.valueOf turns a null message into "null", because Log rejects a null message.
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void LogInfo(String tag, String msg) {
        LogInfo(tag + " " + msg);
    }

    public static void LogErr(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void LogErr(String tag, String msg) {
        LogErr(tag + " " + msg);
    }

    /**
     * 表单 POST，最多请求 count 次，返回响应内容，失败返回 null
     */
    public static String sendPost(String url, Map<String, String> data, int count) {
        // Entries with null values are skipped, and keys and values are URL-encoded as UTF-8. For
        // example, {a=1, b=x y} becomes "a=1&b=x+y". Order follows the map's own iteration, not
        // sorted as in generateMd5.
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : data.entrySet()) {
                if (e.getValue() == null) continue;
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            LogErr("sendPost", e.toString());
            // An encoding error returns null without making any request.
            return null;
        }
        return post(url, body.toString(), "application/x-www-form-urlencoded", count);
    }

    /**
     * POST 请求体，最多请求 count 次，返回响应内容，失败返回 null
     */
    public static String post(String url, String body, String contentType, int count) {
        // A count of 0 or less makes no request and returns null. Each attempt opens a fresh
        // connection, and attempts follow one another with no delay.
        for (int i = 0; i < count; i++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("POST");
                // Each attempt may wait up to 10 s to connect and up to 10 s for each read.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setDoOutput(true);
                // Appends the charset, so the JSON path sends "application/json; charset=UTF-8".
                conn.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // Only 200 counts as success; any other status, including other 2xx codes, is
                // logged and retried.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = conn.getInputStream()) {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] b = new byte[4096];
                        int n;
                        while ((n = in.read(b)) > 0) buffer.write(b, 0, n);
                        return buffer.toString("UTF-8");
                    }
                }
                LogErr("post", url + " -> HTTP " + conn.getResponseCode());
            } catch (Exception e) {
                LogErr("post", url + " -> " + e);
            } finally {
                // The finally block disconnects on every path, including the return of a
                // successful body.
                if (conn != null) conn.disconnect();
            }
        }
        return null;
    }

    /**
     * 签名：按 key 排序的 k=v 以 & 相连，末尾加密钥，取 md5
     */
    public static String generateMd5(Map<String, String> data, String key) {
        // Copying into a TreeMap sorts by key, so the caller's map order does not matter; a null
        // key makes that copy throw. For example, {b=2, a=1} with key "k" hashes "a=1&b=2&k",
        // giving 32 lowercase hex characters. An empty map hashes only the key.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(data).entrySet()) {
            if (e.getValue() == null) continue;
            sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        sb.append(key);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // %02x keeps leading zeros and prints negative bytes as two digits: 0x0a gives "0a"
            // and -1 gives "ff".
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            LogErr("generateMd5", e.toString());
            // Returns an empty string only if the MD5 algorithm is unavailable.
            return "";
        }
    }

    public static String getSharedPreferencesData(String key) {
        // Returns null when the key is absent. It reads through the static context, while the
        // writers below take a context argument.
        return mContext.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void setSharedPreferencesData(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background.
        context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void ClearSharedPreferencesData(Context context) {
        // Removes every session key, not just one.
        context.getSharedPreferences(SESSION_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static Object readMetaDataFromApplication(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Returns null when there is no meta-data block or no such key. The object's type
            // follows the manifest value, for example Integer or String.
            return info.metaData == null ? null : info.metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 设备号：OAID 可用时用 OAID，否则用 ANDROID_ID
     */
    public static String getDeviceID() {
        String oaid = OAIDUtil.getInstance().getGWOaid();
        // OAID is preferred whenever it is non-null; otherwise the ANDROID_ID setting is used.
        if (oaid != null) return oaid;
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getUuid(Context context) {
        SharedPreferences sp = context.getSharedPreferences(INFO_PREFS, Context.MODE_PRIVATE);
        // Generated once and stored in the info file, so it stays stable across
        // ClearSharedPreferencesData, which clears only the session file.
        String uuid = sp.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public static String getSerial() {
        return Build.SERIAL;
    }

    public static String getAPNType() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Returns "none" with no active connected network. Any connected type other than WiFi,
        // such as Ethernet, is reported as "mobile".
        if (info == null || !info.isConnected()) return "none";
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static String getDisplayMetrics() {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // The current display size in pixels, for example "1080x2340".
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemName() {
        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getLocalVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string if the package cannot be found.
            return "";
        }
    }

    /**
     * 设备语言写入 initInfo 的 sdk_language，不支持的语言用第一个支持的
     */
    public static void getLocalLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        // A device locale of zh_CN becomes "zh-cn".
        String language = (locale.getLanguage() + "-" + locale.getCountry()).toLowerCase(Locale.ROOT);
        String[] supported = SDKGlobal.languages.split(",");
        boolean found = false;
        // Entries are compared exactly, so SDKGlobal.languages must list lowercase codes with no
        // spaces. With "en-us,zh-cn", a device set to fr-FR falls back to "en-us".
        for (String s : supported) found |= s.equals(language);
        SDKGlobal.initInfo.put(SDKGlobal.H5SDK_LANGUAGE, found ? language : supported[0]);
    }

    /**
     * 服务器的 H5 SDK 版本是否比本地的新
     */
    public static boolean checkUpate(Context context, String serverVersion) {
        if (serverVersion == null || serverVersion.isEmpty()) return false;
        // Before any download has been recorded, the local version is the bundled asset version.
        String local = context.getSharedPreferences(INFO_PREFS, Context.MODE_PRIVATE).getString(SDKGlobal.H5SDK_VERSION, H5SDK_ASSET_VERSION);
        String[] s = serverVersion.split("\\.");
        String[] l = local.split("\\.");
        // Compares numeric parts left to right, padding the shorter version with zeros. "1.0.10"
        // against "1.0.9" returns true at the third part (10 > 9), while "1.1" against "1.1.0" is
        // equal and returns false. A non-numeric part throws NumberFormatException.
        for (int i = 0; i < Math.max(s.length, l.length); i++) {
            int sv = i < s.length ? Integer.parseInt(s[i].trim()) : 0;
            int lv = i < l.length ? Integer.parseInt(l[i].trim()) : 0;
            if (sv != lv) return sv > lv;
        }
        return false;
    }

    public static void setH5SdkVersion(Context context, String version) {
        context.getSharedPreferences(INFO_PREFS, Context.MODE_PRIVATE).edit().putString(SDKGlobal.H5SDK_VERSION, version).apply();
    }

    /**
     * 截取当前界面保存到相册
     */
    public static void captureImage(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // Before layout the decor view is 0 by 0, and createBitmap would throw on a zero size.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            LogErr("captureImage", "view not laid out");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // The millisecond timestamp in the name keeps repeated captures from overwriting each
        // other.
        File file = new File(dir, "account_" + System.currentTimeMillis() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The media-scanner broadcast makes the new file show up in the gallery.
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } catch (Exception e) {
            LogErr("captureImage", e.toString());
        }
    }

    public static void printToast(String msg) {
        // Must run on a thread with a Looper, such as the main thread.
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 清空目录（含子目录）
     */
    public static void clear(File dir) {
        // listFiles returns null when dir is not a readable directory, and nothing is done then.
        // dir itself is kept and only its contents are removed.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Subdirectories are emptied first because File.delete does not remove a non-empty
            // directory.
            if (f.isDirectory()) clear(f);
            f.delete();
        }
    }

    public static String Map2Json(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        // True when at least one activity can handle the intent. Checking this before
        // startActivity avoids ActivityNotFoundException.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static void startActivityUtil(Intent intent) {
        // If the stored context is not an Activity, Android requires the intent to carry
        // FLAG_ACTIVITY_NEW_TASK.
        mContext.startActivity(intent);
    }
}
