package com.mivivan.myapplication;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivivan.sdk.GWSDK;
import com.mivivan.sdk.SDKGlobal;
import com.mivivan.sdk.Util.ResUtil;
import com.mivivan.sdk.view.MainLoginActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Starts the server stand-in and the app from its launcher, as a user would, and drives its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;
    protected Application app;
    protected GameActivity game;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start();
    }

    @Before
    public void resetState() throws Exception {
        server.reset();
        newProcess();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** What a new start of the app process clears: the singletons and the SDK's globals. */
    protected static void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{GWSDK.class, SdkWrap.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        GWSDK.initState = false;
        SDKGlobal.initInfo.clear();
        SDKGlobal.userInfo.clear();
        SDKGlobal.loginStatus = false;
        SDKGlobal.register_mode = "1";
        SDKGlobal.IS_OPEN_PRIVACY_POLICY = SDKGlobal.IS_CHECK_PRIVACY_POLICY = true;
        SdkWrap.isShowFloat = true;
        ShadowLog.clear();
    }

    /** Opens the launcher activity and waits for the SDK's init to answer. */
    protected GameActivity launch() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        waitFor(() -> logged("onInitResult"));
        return game;
    }

    /** From the launcher through the login entry to the account login page. */
    protected Activity loginPage() {
        launch();
        click(nextPage("MainActivity"), "btn_login");
        return nextPage("AccountLoginActivity");
    }

    /** Logs in as the seeded tester01 from the login screens and waits for the game server's check. */
    protected void login() {
        Activity a = loginPage();
        type(a, "et_account", "tester01");
        type(a, "et_pwd", "pass123");
        click(a, "btn_login");
        waitFor(() -> logged("onLoginResult 18"));
    }

    /** Runs the main looper until the condition holds, letting pool threads work meanwhile. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting");
    }

    protected static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains(text));
    }

    /** Opens the SDK page that the app started last (MainLoginActivity with its page name). */
    protected Activity nextPage(String page) {
        waitFor(() -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            return i != null && page.equals(i.getStringExtra("activityTypeEnum"));
        });
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(MainLoginActivity.class, intent).setup().get();
    }

    protected static <T extends View> T view(Activity a, String name) {
        T v = a.findViewById(ResUtil.view(a, name));
        assertNotNull(name, v);
        return v;
    }

    protected static void type(Activity a, String name, String text) {
        TextView v = view(a, name);
        v.setText(text);
    }

    protected static void click(Activity a, String name) {
        view(a, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static boolean toastShows(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** All texts on the screen, in view order. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
