/*
 * Exercises the calls a game makes through SdkWrap, GWSDK and H5Bridge after a login, checking
 * what the stub server received, what was logged and which dialogs or intents followed. Started
 * intents are drained with lastStarted to discard older ones before each check. Paths that end the
 * process run inside expectExit, which turns System.exit into an exception. Update dialogs are
 * produced by rerunning init with new init data.
 */
package com.mivivan.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;

import com.mivivan.myapplication.Util.GWLogUtil;
import com.mivivan.sdk.GWSDK;
import com.mivivan.sdk.H5Bridge;
import com.mivivan.sdk.SDKGlobal;
import com.mivivan.sdk.Util.DownloadApkReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.util.Map;

/** The game's other calls after a login: role events, statistics, exit, mail, app update, OAID and logging. */
public class GameCallsTest extends AppTestBase {
    /**
     * The JSON is deliberately left open after evenType, so callers append the event number and
     * the closing brace. For example, ROLE + 6 + "}" is a complete role event with type 6.
     */
    private static final String ROLE = "{\"server_id\":3,\"role_vip\":1,\"role_level\":\"12\",\"role_id\":\"r9\","
            + "\"role_name\":\"Hero\",\"createTime\":\"1700000000\",\"evenType\":";

    private void back() {
        // Only a key-down event is sent, which is enough to trigger the back handling checked
        // below.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Empties Robolectric's queue of started activities and returns the most recent one, or null
     * if none was started. Calling it and ignoring the result clears the queue before an action.
     */
    private Intent lastStarted() {
        Intent last = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    /** Runs r and checks that it ends the process (System.exit), which is stopped here. */
    private static void expectExit(Runnable r) {
        int[] exits = {0};
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {
            }

            public void checkExit(int status) {
                exits[0]++;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            r.run();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The manager is removed even when r throws something else, so later tests run without
            // it.
            System.setSecurityManager(null);
        }
        assertEquals(1, exits[0]);
    }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game starts the SDK with the update check on: init, then login shows the update dialog. */
    private AlertDialog updateDialog(String version, String type, String url) {
        server.initData.put("update_version", version);
        server.initData.put("url_type", type);
        server.initData.put("update_url", url);
        int shown = ShadowDialog.getShownDialogs().size();
        // Clears earlier logs so the onInitResult 16 left over from launch cannot satisfy the
        // wait.
        ShadowLog.clear();
        GWSDK.getInstance().initialize(Gloable.appinfo.get(Gloable.APP_ID), Gloable.appinfo.get(Gloable.APP_KEY),
                GWSDK.getInstance().mSdkListener, false, true);
        waitFor(() -> logged("onInitResult 16"));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getShownDialogs().size() == shown ? null : (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void roleEventsReachTheServerAndTheLevelStatistic() {
        login();
        // This event has no role fields. The three-request total below, with one info request,
        // shows it sends nothing, while types 2, 6 and 7 reach info, register and login once each.
        SdkWrap.getInstance().analysisLogEvent("{\"evenType\":2,\"server_id\":3}");
        for (int t : new int[]{2, 6, 7}) SdkWrap.getInstance().analysisLogEvent(ROLE + t + "}");
        String p = "/api/v1/receive/role/";
        // Each of the three endpoints is read with get(0) below, so a total of exactly 3 means one
        // request per endpoint.
        waitFor(() -> server.received(p + "info").size() + server.received(p + "register").size()
                + server.received(p + "login").size() == 3);
        for (String s : new String[]{"info", "register", "login"}) {
            Map<String, String> r = server.received(p + s).get(0);
            assertEquals("r9", r.get("role_id"));
            assertEquals("3", r.get("server_id"));
            assertEquals(SDKGlobal.userInfo.get("session"), r.get("session"));
        }
        assertEquals(1, server.received(p + "info").size());
        assertEquals("12", server.received(p + "info").get(0).get("role_level"));
        assertTrue(logged("level=12"));
    }

    @Test
    public void statisticsGetInitRegisterAndPurchase() {
        login();
        assertTrue(logged("init appName=csjs channel=official aid=1001"));
        // A register result without a method logs no register statistic. The same call with
        // "account" does log one.
        new H5Bridge(game).accountRegisterResult("tester02", null, "1");
        assertFalse(logged("register method="));
        new H5Bridge(game).accountRegisterResult("tester02", "account", "1");
        assertTrue(logged("register method=account success=true"));
        GWSDK.getInstance().statisticPurchase(game, "6", "csjs6");
        assertTrue(logged("purchase type=null name=csjs6 id=csjs6 num=1 channel= currency=CNY success=true amount=6"));
        // The amount string "30.00" is logged as 30, just as "6" is logged as 6.
        GWSDK.getInstance().statisticPurchase(game, "30.00", "csjs30");
        assertTrue(logged("purchase type=null name=csjs30 id=csjs30 num=1 channel= currency=CNY success=true amount=30"));
    }

    @Test
    public void backGoesToTheGameAndTwiceQuicklyAsksToExit() throws Exception {
        login();
        int shown = ShadowDialog.getShownDialogs().size();
        back();
        assertTrue(logged("commonCallback javascript:backButtonEvent()"));
        // After a 600 ms pause, the next back is not a quick repeat and is again passed to the
        // page as backButtonEvent.
        Thread.sleep(600);
        ShadowLog.clear();
        back();
        assertTrue(logged("commonCallback javascript:backButtonEvent()"));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // This back comes right after the previous one, so the exit dialog is shown instead.
        back();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("退出游戏", shadowOf(d).getTitle().toString());
        assertEquals("确定要退出游戏吗？", shadowOf(d).getMessage().toString());
        assertEquals("确定", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("取消", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    /** Installs an app activity that handles the action for URIs of the scheme. */
    private void installActivity(ComponentName activity, String action, String scheme) {
        // The filter needs the default category and the scheme so that implicit ACTION_SENDTO or
        // ACTION_VIEW intents resolve to the added activity.
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, f);
    }

    @Test
    public void sendEmailOpensAMailAppOnlyWhenOneResolves() {
        login();
        lastStarted();
        SdkWrap.getInstance().sendEmail("{\"uri\":\"help@csjs.example\"}");
        // With no app resolving mailto, sendEmail starts nothing.
        assertNull(lastStarted());
        installActivity(new ComponentName("com.mail.app", "com.mail.app.Compose"), Intent.ACTION_SENDTO, "mailto");
        SdkWrap.getInstance().sendEmail("{\"uri\":\"help@csjs.example\"}");
        Intent i = lastStarted();
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("mailto:help@csjs.example", i.getDataString());
    }

    @Test
    public void newerAppIsDownloadedAndInstalled() {
        launch();
        // Type 2 with an .apk URL is followed by a DownloadManager download once the dialog is
        // confirmed.
        AlertDialog d = updateDialog("1.0.0.1", "2", "https://h5.sdk-host.example/static/game.apk");
        assertEquals("版本更新", shadowOf(d).getTitle().toString());
        ok(d);
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        // The download id is read from the static field on DownloadApkReceiver, which the enqueue
        // stored there.
        long id = DownloadApkReceiver.enqueue;
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals("game.apk", shadowOf(request).getDestination().getLastPathSegment());
        // The request is marked successful before the completion broadcast so that the receiver
        // finds a finished file.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        lastStarted();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Pumping the looper delivers the broadcast. The receiver starts the installer and then
        // exits the process, and expectExit catches that exit.
        expectExit(() -> shadowOf(Looper.getMainLooper()).idle());
        Intent install = lastStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(dm.getUriForDownloadedFile(id), install.getData());
    }

    @Test
    public void updateOpensThePageOrTheStoreAndNoUpdateLogsIn() {
        launch();
        lastStarted();
        // Update version 1.0.0 shows no dialog, and the login entry page opens instead.
        assertNull(updateDialog("1.0.0", "1", "https://csjs.example/update"));
        assertEquals("MainActivity", lastStarted().getStringExtra("activityTypeEnum"));
        installActivity(new ComponentName("com.store.app", "com.store.app.Details"), Intent.ACTION_VIEW, "market");
        // Type 3 with a store package opens a market details URI for the app's package, aimed at
        // that store package, then exits.
        AlertDialog d = updateDialog("1.1", "3", "com.store.app");
        expectExit(() -> ok(d));
        Intent i = lastStarted();
        assertEquals("market://details?id=com.mivivan.csjs.master", i.getDataString());
        assertEquals("com.store.app", i.getPackage());
        // Type 1 opens the update URL directly, then exits.
        AlertDialog d2 = updateDialog("2.0.0", "1", "https://csjs.example/update");
        expectExit(() -> ok(d2));
        assertEquals("https://csjs.example/update", lastStarted().getDataString());
    }

    @Test
    public void oaidRunsOverTheMsaServiceAndDebugLogsFollowTheSwitch() {
        login();
        ShadowLog.clear();
        // With the certificate given by this name, the OAID path logs an empty certificate, a
        // failed cert init and an unknown result code.
        GWSDK.getInstance().onCreate(game, "com.mivivan.csjsks.cert.pem");
        assertTrue(logged("getCertInfo: cert is empty"));
        assertTrue(logged("getDeviceIds: cert init failed"));
        assertTrue(logged("getDeviceIds: unknown code: 1008612"));
        // While the debug switch is off, debug output is dropped but errors are still logged.
        GWLogUtil.d("debug off");
        GWLogUtil.e("error off");
        Gloable.debug = true;
        try {
            GWLogUtil.w("debug on");
        } finally {
            // The switch is a shared static, so it is reset in finally to keep it from leaking
            // into later tests.
            Gloable.debug = false;
        }
        assertFalse(logged("debug off"));
        assertTrue(logged("error off"));
        assertTrue(logged("debug on"));
    }
}
