/*
 * Tests the login entry page, the account login page and restarts through the launcher against the
 * stub server. It checks what the server received, what the SDK logged, what it stored locally,
 * and which page opened next. newProcess is used to simulate a second start that keeps shared
 * preferences and saved accounts.
 */
package com.mivivan.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivivan.sdk.SDKGlobal;
import com.mivivan.sdk.Util.LocalDataStore;
import com.mivivan.sdk.Util.ResUtil;
import com.mivivan.sdk.Util.SdkUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

public class LoginTest extends AppTestBase {

    /**
     * Goes through view(), so a missing view fails the test instead of returning null.
     */
    private static String text(Activity a, String name) {
        return ((TextView) view(a, name)).getText().toString();
    }

    @Test
    public void entryPageShowsTheNoticeAndThreeButtons() {
        launch();
        Activity entry = nextPage("MainActivity");
        // The entry page shows the notice text the stub server serves.
        waitFor(() -> text(entry, "tv_msg").equals(server.notice));
        for (String b : new String[]{"btn_quick", "btn_register", "btn_login"}) {
            assertEquals(View.VISIBLE, view(entry, b).getVisibility());
        }
    }

    @Test
    public void accountLoginPassesTheGameServerCheck() throws Exception {
        Activity page = loginPage();
        waitFor(() -> text(page, "tv_fouce").equals(server.notice));
        type(page, "et_account", "tester01");
        type(page, "et_pwd", "pass123");
        click(page, "btn_login2");
        waitFor(() -> logged("onLoginResult 18"));
        String line = ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("onLoginResult 18")).findFirst().get().msg;
        // The log line is "onLoginResult 18 " followed by JSON, so the text after that prefix is
        // parsed.
        JSONObject json = new JSONObject(line.substring("onLoginResult 18 ".length()));
        assertFalse(json.getString("user_id").isEmpty());
        assertFalse(json.getString("token").isEmpty());
        // The session the server issued is kept in shared preferences under sdkSession, which a
        // later launch uses to log in again.
        assertEquals(server.account("tester01").get("session"), SdkUtil.getSharedPreferencesData("sdkSession"));
        // After a successful login the account is the first one in the saved-accounts list.
        assertEquals("tester01", LocalDataStore.getAllLocalUsers(page).get(0).username);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "yxgame_sdk_game").exists());
        assertTrue(page.isFinishing());
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() {
        Activity page = loginPage();
        type(page, "et_account", "");
        click(page, "btn_login2");
        // An empty account is refused locally with a string resource toast, and an empty password
        // likewise.
        assertTrue(toastShows(ResUtil.stringValue(page, "enterYouAC")));
        type(page, "et_account", "tester01");
        type(page, "et_pwd", "");
        click(page, "btn_login2");
        assertTrue(toastShows(ResUtil.stringValue(page, "enterYouPW")));
        type(page, "et_pwd", "wrong99");
        click(page, "btn_login2");
        // A wrong password gets the server's message. The login state stays false, the page stays
        // open and no login result is reported.
        waitFor(() -> toastShows("密码错误"));
        assertFalse(SDKGlobal.loginStatus);
        assertFalse(page.isFinishing());
        assertFalse(logged("onLoginResult"));
    }

    @Test
    public void savedAccountsDropDownPicksAndDeletes() {
        LocalDataStore.addLocalUser(app, "tester01", "pass123");
        LocalDataStore.addLocalUser(app, "player2", "secret2");
        Activity page = loginPage();
        // The first saved account is prefilled in the field.
        assertEquals("tester01", text(page, "et_account"));
        click(page, "ll_more");
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Tapping row 1 fills both fields from the second saved account, player2.
        list.performItemClick(null, 1, 1);
        assertEquals("player2", text(page, "et_account"));
        assertEquals("secret2", text(page, "et_pwd"));

        click(page, "ll_more");
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView rows = (ListView) popup.getContentView();
        // The row is built directly through the adapter, so its delete icon can be tapped outside
        // the popup window.
        View row = rows.getAdapter().getView(1, null, rows);
        row.findViewById(ResUtil.view(page, "iv_delete")).performClick();
        assertEquals(1, LocalDataStore.getAllLocalUsers(page).size());
        assertEquals("tester01", LocalDataStore.getAllLocalUsers(page).get(0).username);
        // Deleting player2, the account shown in the field, removes it from the store, clears the
        // field and closes the popup.
        assertEquals("", text(page, "et_account"));
        assertFalse(popup.isShowing());
    }

    @Test
    public void nextStartLogsInWithTheSavedSession() throws Exception {
        Activity page = loginPage();
        type(page, "et_account", "tester01");
        type(page, "et_pwd", "pass123");
        click(page, "btn_login2");
        waitFor(() -> logged("onLoginResult 18"));

        // Only the in-memory state is reset. Shared preferences keep the session saved by the
        // first login.
        newProcess();
        launch();
        waitFor(() -> logged("onLoginResult 18"));
        // The saved session is checked with one user/info call, and the login completes without
        // any login page.
        assertEquals(1, server.received("/api/v1/user/info").size());
        TextView welcome = game.findViewById(ResUtil.view(game, "toastMessage"));
        // The welcome toast is the comeback string followed by a space and the account name.
        assertEquals(ResUtil.stringValue(game, "comeback") + " tester01", welcome.getText().toString());
        assertTrue(SDKGlobal.loginStatus);
    }

    @Test
    public void deadSessionFallsBackToTheLoginEntry() {
        // An unknown session still costs one user/info call, after which the login entry page
        // opens.
        SdkUtil.setSharedPreferencesData(app, "sdkSession", "no-such-session");
        launch();
        nextPage("MainActivity");
        assertEquals(1, server.received("/api/v1/user/info").size());
        assertFalse(SDKGlobal.loginStatus);
    }
}
