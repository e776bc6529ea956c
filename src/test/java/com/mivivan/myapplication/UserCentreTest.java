/*
 * Tests the float button and the user centre after login. The button's presence follows the game
 * activity's pause and resume and a closed user centre. The account page shows the account, edits
 * the nickname and logs out. Other tests cover the password change, switching accounts, and
 * binding then rebinding a phone or email through an old-code check. The last two tests open pages
 * after the server lost the session. floatButton searches the window of game, so game must be set
 * before it is used.
 */
package com.mivivan.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivivan.sdk.SDKGlobal;
import com.mivivan.sdk.Util.SdkUtil;
import com.mivivan.sdk.view.MainLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

public class UserCentreTest extends AppTestBase {
    /**
     * Logo URL served by the test server for the float button.
     */
    private static final String OWN_LOGO = SDKGlobal.URLBase + "/static/logo.png";

    /**
     * Counts log lines containing the text, used to tell a second login from the first.
     */
    private static long count(String text) {
        return ShadowLog.getLogs().stream().filter(l -> l.msg != null && l.msg.contains(text)).count();
    }

    /** The float button on the game's screen, or null when it is not shown. */
    private ImageView floatButton() {
        ArrayList<View> found = new ArrayList<>();
        // Finds views whose content description is the "open user centre" text; the first match is
        // taken as the button.
        game.getWindow().getDecorView().findViewsWithText(found, "打开个人中心", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : (ImageView) found.get(0);
    }

    /** Taps the float button and waits for the user centre to show the account. */
    private Activity openCentre() {
        floatButton().performClick();
        Activity a = nextPage("AccountInfoActivity");
        waitFor(() -> ((TextView) view(a, "tv_account")).getText().toString().contains("tester01"));
        return a;
    }

    /** Opens the user centre after the server forgot the session, so its user info fails. */
    private Activity centreWithoutUserInfo() {
        login();
        // Resetting the server drops the session, so the centre opens without its user info.
        server.reset();
        floatButton().performClick();
        Activity a = nextPage("AccountInfoActivity");
        // Waits for the latest dialog to close before returning the page.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    /** Asks for a code (sent to target) and types the one the stand-in "sent". */
    private static void code(Activity a, String target) {
        // Takes the toast count before tapping, so only a new "code sent" toast ends the wait, not
        // one left from an earlier request.
        int toasts = ShadowToast.shownToastCount();
        click(a, "tv_code");
        waitFor(() -> ShadowToast.shownToastCount() > toasts && toastShows("验证码已发送"));
        type(a, "et_code", server.lastCode(target));
    }

    @Test
    public void floatButtonAfterLoginFollowsPauseResumeAndCloseAndOpensTheUserCentre() {
        server.initData.put("sdk_logo", OWN_LOGO);
        // Built through a controller so the test can pause and resume it; floatButton then
        // searches this activity's window.
        ActivityController<GameActivity> ctl = Robolectric.buildActivity(GameActivity.class).setup();
        game = ctl.get();
        waitFor(() -> logged("onInitResult"));
        login();
        // Waits until the button shows a bitmap 96 pixels wide loaded from OWN_LOGO, not a default
        // image.
        waitFor(() -> floatButton() != null && floatButton().getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) floatButton().getDrawable()).getBitmap().getWidth() == 96); // the stand-in's logo
        ctl.pause();
        waitFor(() -> floatButton() == null);
        ctl.resume();
        waitFor(() -> floatButton() != null);
        openCentre();
        // After the centre is closed, the button is gone and stays gone through a pause and
        // resume.
        SdkWrap.getInstance().closeUserCenter();
        waitFor(() -> floatButton() == null);
        ctl.pause().resume();
        // Runs pending main-thread work so a late re-show would appear before the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(floatButton());
    }

    @Test
    public void noFloatButtonWhenInitTurnsItOff() {
        // float_bar "0" in the init data means no button after login.
        server.initData.put("float_bar", "0");
        login();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(floatButton());
    }

    @Test
    public void accountInfoShowsTheAccountSetsTheNicknameAndLogsOut() {
        login();
        // The server's account gets a mobile before the centre opens, so the page can show it.
        server.account("tester01").put("mobile", "13800000001");
        Activity a = openCentre();
        String shown = texts(a.getWindow().getDecorView());
        assertTrue(shown, shown.contains("13800000001") && shown.contains("tester01"));
        click(a, "rl_nickname");
        click(a, "iv_nicknamex");
        assertTrue(toastShows("请输入昵称"));
        type(a, "et_nickname", "Hero");
        click(a, "iv_nicknamex");
        waitFor(() -> toastShows("昵称设置成功"));
        assertEquals("Hero", ((TextView) view(a, "tv_nickname")).getText().toString());
        assertEquals("Hero", server.account("tester01").get("nickname"));
        click(a, "rl_nickname");
        // Seventeen characters is over the 16 limit, so the nickname stays "Hero".
        type(a, "et_nickname", "abcdefghijklmnopq");
        click(a, "iv_nicknamex");
        waitFor(() -> toastShows("昵称须为1-16个字符"));
        assertEquals("Hero", ((TextView) view(a, "tv_nickname")).getText().toString());
        click(a, "btn_logout");
        waitFor(() -> logged("onSwitchAccount"));
        assertFalse(SDKGlobal.loginStatus);
        // Logging out clears loginStatus and the stored sdkSession and returns to the entry page.
        assertNull(SdkUtil.getSharedPreferencesData("sdkSession"));
        nextPage("MainActivity");
    }

    @Test
    public void changedPasswordLogsInAndTheOldIsRefused() {
        login();
        click(openCentre(), "ll_change_pwd");
        Activity a = nextPage("ChangePwdActivity");
        type(a, "et_now_pwd", "pass123");
        type(a, "et_new_pwd", "newpass1");
        type(a, "et_new_pwd2", "newpass2");
        click(a, "btn_ok");
        // A mismatch between the two new passwords is caught on the page; the wrong current
        // password is refused later by the server.
        assertTrue(toastShows("两次输入的密码不一致"));
        type(a, "et_now_pwd", "wrong99");
        type(a, "et_new_pwd2", "newpass1");
        click(a, "btn_ok");
        waitFor(() -> toastShows("原密码错误"));
        type(a, "et_now_pwd", "pass123");
        click(a, "btn_ok");
        waitFor(a::isFinishing);
        // The account is switched to log in again: the old password must fail and the new one
        // succeed.
        SdkWrap.getInstance().switchAccount();
        click(nextPage("MainActivity"), "btn_login");
        Activity l = nextPage("AccountLoginActivity");
        type(l, "et_account", "tester01");
        type(l, "et_pwd", "pass123");
        click(l, "btn_login");
        waitFor(() -> toastShows("密码错误"));
        type(l, "et_pwd", "newpass1");
        click(l, "btn_login");
        // Two logs are expected because the first login also logged the same line.
        waitFor(() -> count("onLoginResult 18") == 2);
    }

    @Test
    public void switchAccountOpensTheLoginEntry() {
        login();
        SdkWrap.getInstance().switchAccount();
        nextPage("MainActivity");
        assertFalse(SDKGlobal.loginStatus);
    }

    @Test
    public void bindsAPhoneThenRebindsItAfterCheckingTheOldOne() {
        login();
        // With no phone bound, the phone row opens the bind page directly.
        click(openCentre(), "rl_phone");
        Activity b = nextPage("BindPhoneActivity");
        type(b, "et_phone", "13800000001");
        code(b, "13800000001");
        click(b, "btn_ok");
        Activity s = nextPage("BindPhoneSuccessActivity");
        String shown = texts(s.getWindow().getDecorView());
        assertTrue(shown, shown.contains("tester01") && shown.contains("13800000001"));
        click(s, "btn_ok");
        assertTrue(s.isFinishing());

        click(openCentre(), "rl_phone");
        // Once a phone is bound, the same row opens a code check prefilled with the current phone.
        Activity c = nextPage("CheckCodeActivity");
        assertEquals("13800000001", ((TextView) view(c, "et_phone")).getText().toString());
        type(c, "et_code", "000000");
        click(c, "btn_ok");
        waitFor(() -> toastShows("验证码错误或已过期"));
        code(c, "13800000001");
        // The old phone's code is kept to compare with the old_code sent in the rebind request.
        String oldCode = server.lastCode("13800000001");
        click(c, "btn_ok");
        Activity r = nextPage("BindPhoneActivity");
        type(r, "et_phone", "13900000002");
        code(r, "13900000002");
        click(r, "btn_ok");
        nextPage("BindPhoneSuccessActivity");
        // Index 1 is the second bind request, the rebind; index 0 is the first bind.
        Map<String, String> sent = server.received("/api/v1/user/mobile/bind").get(1);
        assertEquals(oldCode, sent.get("old_code"));
        assertEquals("13900000002", server.account("tester01").get("mobile"));
    }

    @Test
    public void bindsAnEmailThenRebindsItAfterCheckingTheOldOne() {
        server.initData.put("register_mode", "2");
        login();
        Activity i = openCentre();
        // In register_mode "2" the email row is shown.
        assertEquals(View.VISIBLE, view(i, "rl_email").getVisibility());
        click(i, "rl_email");
        Activity b = nextPage("BindEmailActivity");
        // The email is typed into the field named et_phone on the email bind page.
        type(b, "et_phone", "a@mail.example");
        code(b, "a@mail.example");
        click(b, "btn_ok");
        Activity s = nextPage("BindPhoneSuccessActivity");
        assertTrue(texts(s.getWindow().getDecorView()).contains("a@mail.example"));
        click(s, "btn_ok");

        click(openCentre(), "rl_email");
        Activity c = nextPage("CheckCodeActivity");
        code(c, "a@mail.example");
        String oldCode = server.lastCode("a@mail.example");
        click(c, "btn_ok");
        Activity r = nextPage("BindEmailActivity");
        type(r, "et_phone", "b@mail.example");
        code(r, "b@mail.example");
        // This overwrites the issued code with a wrong one, so the first rebind attempt is
        // refused.
        type(r, "et_code", "0000000");
        click(r, "btn_ok");
        waitFor(() -> toastShows("验证码错误或已过期"));
        type(r, "et_code", server.lastCode("b@mail.example"));
        click(r, "btn_ok");
        nextPage("BindPhoneSuccessActivity");
        // Index 2 is the third email bind request: first bind, the refused attempt, then the
        // accepted rebind.
        assertEquals(oldCode, server.received("/api/v1/user/email/bind").get(2).get("old_code"));
        assertEquals("b@mail.example", server.account("tester01").get("email"));
    }

    @Test
    public void phoneRowAndBindPhoneBackWorkWithoutTheUserInfo() {
        click(centreWithoutUserInfo(), "rl_phone");
        click(nextPage("BindPhoneActivity"), "iv_back");
        nextPage("AccountInfoActivity");
        // The bind page is also started directly with only the activityTypeEnum extra; its back
        // button must still return to the account page.
        Intent noType = new Intent(app, MainLoginActivity.class).putExtra("activityTypeEnum", "BindPhoneActivity");
        click(Robolectric.buildActivity(MainLoginActivity.class, noType).setup().get(), "iv_back");
        nextPage("AccountInfoActivity");
    }

    @Test
    public void emailRowWorksWithoutTheUserInfoAndBindEmailCloses() {
        server.initData.put("register_mode", "2");
        click(centreWithoutUserInfo(), "rl_email");
        Activity b = nextPage("BindEmailActivity");
        // iv_close finishes the email bind page.
        click(b, "iv_close");
        assertTrue(b.isFinishing());
    }
}
