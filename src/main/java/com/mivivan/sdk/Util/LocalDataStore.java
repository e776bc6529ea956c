/*
 * Keeps a list of saved username and password records in one text file so the SDK can read, add
 * and remove them. Every public method goes through getAllLocalUsersFromSD, which reads the file's
 * first line, passes it through Base64.decode and parses the JSON array into string maps. Writers
 * rebuild the whole list, serialize it with Gson, pass it through Base64.encode and overwrite the
 * file through saveDataToSD. isOverR chooses the route: when true the file is found and created
 * through MediaStore under Documents, otherwise it lives under the app's files directory.
 */
package com.mivivan.sdk.Util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.mivivan.sdk.common.UserItem;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能描述: 本地数据存储
 */
public class LocalDataStore {
    // 应用私有目录下的存储路径
    private static final String SDK_File_PATH = "yxgame_sdk";
    /**
     * Joined onto getFilesDir() in the files-directory route and onto Documents as RELATIVE_PATH
     * in the MediaStore route, whose lookups match on the bucket name "config", the last segment
     * of this path.
     */
    private static final String DATA_STORE_DIR = "/yxgame_sdk_game/config";
    /**
     * The leading slash lets it be appended straight to a directory path; the MediaStore route
     * strips every slash to get a bare display name.
     */
    private static final String DATA_STORE_FILENAME = "/yxgame_sdk_user_data.txt";

    // 读取所有记录
    public static List<UserItem> getAllLocalUsers(Context context) {
        // Returns null, not an empty list, when storage is not mounted, the file is missing or
        // unreadable, or it holds zero records, so callers must null-check.
        if (isSDCardAvailable()) {
            List<Map<String, String>> dataList = getAllLocalUsersFromSD(context);
            if (dataList != null && dataList.size() > 0) {
                List<UserItem> resultList = new ArrayList<UserItem>();
                for (Map<String, String> mapData : dataList) {
                    // Only the username and passwd keys reach UserItem, so updatetime is dropped;
                    // a record lacking either key gives null for that field because Map.get
                    // returns null.
                    resultList.add(new UserItem(mapData.get("username"), mapData.get("passwd")));
                }
                return resultList;
            }
        }
        return null;
    }

    // 存储登录成功的用户信息
    public static void addLocalUser(Context context, String username, String passwd) {
        // The save is skipped unless getExternalStorageState reports MEDIA_MOUNTED, and the caller
        // gets no signal that nothing was stored.
        if (isSDCardAvailable()) {
            addLocalUserFromSD(context, username, passwd);
        }
    }

    // 移除登录成功的用户信息
    public static void removeLocalUser(Context context, String username) {
        // Unlike the read and add paths, removal runs without the mounted-storage check.
        removeLocalUserFromSD(context, username);
    }

    // 移除登录成功的用户信息
    private static void removeLocalUserFromSD(Context context, String username) {
        List<Map<String, String>> dataList = getAllLocalUsersFromSD(context);
        // A missing or unparsable file means there is nothing to remove, so the file is left
        // untouched.
        if (dataList == null) return;
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, String> mapData = dataList.get(i);
            // Records without a username key are kept, and a null username argument matches no
            // record because equals(null) is false.
            if (mapData.containsKey("username") && mapData.get("username").equals(username)) {
                dataList.remove(mapData);
            }
        }
        // 重新存储一次
        String dataInfo = Base64.encode(new Gson().toJson(dataList).getBytes());
        saveDataToSD(context, DATA_STORE_FILENAME, dataInfo);
    }

    // 存储登录成功的用户信息
    private static void addLocalUserFromSD(Context context, String username, String passwd) {
        // 如果这个用户已经在本地存储过了，则先移除记录
        Map<String, String> userData = new HashMap<String, String>();
        userData.put("username", username);
        userData.put("passwd", passwd);
        // Epoch milliseconds as a decimal string; it is written to the file but getAllLocalUsers
        // never reads it back.
        userData.put("updatetime", String.valueOf(System.currentTimeMillis()));

        // Each add is a read-modify-write of the whole list; a null result, from a missing file or
        // a parse failure, starts a fresh list that then replaces the file.
        List<Map<String, String>> dataList = getAllLocalUsersFromSD(context);
        if (dataList == null) {
            dataList = new ArrayList<Map<String, String>>();
        } else {
            // An entry with the same username is dropped before appending, so saving an existing
            // user again replaces its password and time instead of adding a second record.
            for (int i = 0; i < dataList.size(); i++) {
                Map<String, String> mapData = dataList.get(i);
                if (mapData.containsKey("username") && mapData.get("username").equals(username)) {
                    dataList.remove(mapData);
                }
            }
        }
        // The new record is appended last, so more recent saves sit further down the list.
        dataList.add(userData);
        String dataInfo = Base64.encode(new Gson().toJson(dataList).getBytes());
        saveDataToSD(context, DATA_STORE_FILENAME, dataInfo);
    }

    // 保存数据到应用私有目录
    private static void saveDataToSD(Context context,String path,String content) {
        // isOverR decides which route runs; both routes replace the file's contents with content
        // rather than appending.
        if(isOverR()){
            // MediaStore keeps a bare display name, so "/yxgame_sdk_user_data.txt" becomes
            // "yxgame_sdk_user_data.txt" here.
            String fileName = path.replace("/","");
            Uri filesUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
            // 先判断文件是否已存在，存在就用之前的，不存在再创建
            String filePath = "";
            // The selection only narrows to files whose parent folder is "config", so the loop
            // then compares display names; the first match's DATA column is an absolute path that
            // can be opened directly.
            Cursor cursor = context.getContentResolver().query(filesUri, null,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?",
                    new String[]{"config"}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    if (displayName.equals(fileName)) {
                        filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        break;
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            // No match means the file is created; inserting with RELATIVE_PATH
            // Documents/yxgame_sdk_game/config gives it the parent folder config, which is what
            // the lookup above searches for on the next call.
            if (filePath == null || "".equals(filePath)) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();

                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "text/plain");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOCUMENTS + DATA_STORE_DIR);

                Uri uri = resolver.insert(filesUri, values);
                OutputStream fos =  null;
                // insert can return null, in which case nothing is written and no error is raised.
                if (uri != null) {
                    try {
                        fos = resolver.openOutputStream(uri);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    try {
                        fos.write(content.getBytes());
                        fos.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if(fos != null){
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                FileOutputStream fos = null;
                try {
                    // An existing entry is overwritten in place through its file path, so the
                    // MediaStore row stays the same.
                    fos = new FileOutputStream(new File(filePath));
                    fos.write(content.getBytes());
                    fos.flush();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                        }
                    }
                }
            }

        }else{
            // In this route the file is filesDir/yxgame_sdk_game/config/yxgame_sdk_user_data.txt,
            // with path supplying the slash before the file name.
            String sdPath = context.getFilesDir().getAbsolutePath();
            File fileConf = new File(sdPath + DATA_STORE_DIR);
            String filePath = fileConf.getPath() + path;

            if (!fileConf.exists()) {
                // Creates the parent folders on first save; if that fails, the write below throws
                // and the error is only printed.
                fileConf.mkdirs();
            }

            File file = new File(filePath);
            BufferedWriter bw = null;
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                // FileWriter without an append flag truncates, so the file ends up holding exactly
                // content.
                bw = new BufferedWriter(new FileWriter(file));
                bw.write(content);
                bw.flush();
            } catch (Exception e) {
                // Every failure is printed and swallowed, so callers cannot tell that a save did
                // not happen.
                e.printStackTrace();
            } finally {
                if (bw != null) {
                    try {
                        bw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * SD卡是否存在
     */
    private static boolean isSDCardAvailable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 从sd中获取该游戏的信息
     */
    private static List<Map<String, String>> getAllLocalUsersFromSD(Context context) {
        // Every failure, such as no config bucket, no matching name, a read or decode error or
        // JSON that parseListForJson rejects, ends in null, while a stored [] gives an empty list.
        if(isOverR()){
            String filePath = "";
            try {
                String fileName = DATA_STORE_FILENAME.replace("/","");
                Uri filesUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
                Cursor cursor = context.getContentResolver().query(filesUri, null,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?",
                        new String[]{"config"}, null);
                // No rows in a config bucket means the file has never been created.
                if ((null == cursor) || (0 == cursor.getCount())) {
                    return null;
                }
                while (cursor.moveToNext()) {
                    String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    if (displayName.equals(fileName)) {
                        filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        break;
                    }
                }
                cursor.close();
                if (filePath == null || "".equals(filePath)) {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
                // Only the first line is read, so the encoded list has to be written without line
                // breaks.
                String base64Info = br.readLine();
                return parseListForJson(new String(Base64.decode(base64Info)));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }else{
            String sdPath = context.getFilesDir().getAbsolutePath();
            File fileConf = new File(sdPath + DATA_STORE_DIR);
            String filePath = fileConf.getPath() + DATA_STORE_FILENAME;
            // A missing folder or file is the normal first-run state and gives null rather than an
            // error.
            if (!fileConf.exists()) {
                return null;
            }

            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String base64Info = br.readLine();
                return parseListForJson(new String(Base64.decode(base64Info)));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Reached only after a read or parse exception was caught in either route.
        return null;
    }

    // 始终使用应用私有目录存储
    private static boolean isOverR() {
        // Fixed at false, so both saveDataToSD and getAllLocalUsersFromSD take the files-directory
        // route.
        return false;
    }

    /**
     * json转换成list集合数据
     */
    private static List<Map<String, String>> parseListForJson(String json) {
        // Each value is read with getString, which turns numbers and booleans into text, so
        // {"updatetime":123} maps updatetime to "123".
        List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
        try {
            // A malformed array or a non-object element aborts the whole parse with null,
            // discarding records already read.
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Map<String, String> mapData = new HashMap<String, String>();
                JSONArray keyArray = jsonObject.names();
                // names() gives null for an empty object, which then becomes an empty map rather
                // than being skipped.
                if (keyArray != null) {
                    for (int j = 0; j < keyArray.length(); j++) {
                        String keyString = keyArray.getString(j);
                        mapData.put(keyString, jsonObject.getString(keyString));
                    }
                }
                dataList.add(mapData);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return dataList;
    }
}
