/*
 * Drives the forgot-password dialog from the account login page against the stub server. It covers
 * the captcha, the account lookup, the choice of a bound phone or mailbox, the sent code and the
 * new password. Each test opens the dialog first. Views are then read by name from the dialog, and
 * the main looper is pumped after every tap.
 */
package com.mivivan.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivivan.sdk.Util.ResUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.locks.LockSupport;

public class ForgetPwdTest extends AppTestBase {
    /**
     * The account login page the dialog was opened from. One test logs in on it again afterwards.
     */
    private Activity login;
    private Dialog dialog;

    /** From the launcher to the account login page, then "forgot password"; waits for the captcha image. */
    private void openDialog() {
        login = loginPage();
        click(login, "tv_forget");
        // Tapping tv_forget has just shown the dialog, so the latest dialog is that one.
        dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> ((ImageView) dv("iv_code")).getDrawable() != null);
    }

    /**
     * Unlike view(), this returns null when the id is absent instead of failing. That lets waitFor
     * poll for views that only appear when the dialog moves to its next page.
     */
    private <T extends View> T dv(String name) {
        return dialog.findViewById(ResUtil.view(app, name));
    }

    private void dtype(String name, String text) {
        ((TextView) dv(name)).setText(text);
    }

    private void dclick(String name) {
        dv(name).performClick();
        // A condition that is already true still runs the main looper once before returning, so
        // this flushes the work the tap posted.
        waitFor(() -> true);
    }

    private String text(String name) {
        return ((TextView) dv(name)).getText().toString();
    }

    /** Account and the shown captcha's code -> /user/find; waits for the route page. */
    private void findAccount(String account) {
        dtype("et_account", account);
        // The stub server reports the code of the captcha it last served, so this passes the
        // captcha check.
        dtype("et_code", server.captchaCode());
        dclick("btn_ok");
        // tv_no_bind exists only on the page that lists the ways to reset, so its presence marks
        // that the lookup finished.
        waitFor(() -> dv("tv_no_bind") != null);
    }

    @Test
    public void resetsThePasswordByPhoneCodeAndLogsInWithIt() {
        server.account("tester01").put("mobile", "13800001234");
        openDialog();
        // Tapping the image fetches a fresh captcha. The wait compares drawable identity, so it
        // passes only once a new image has been set.
        Object first = ((ImageView) dv("iv_code")).getDrawable();
        dclick("iv_code");
        waitFor(() -> ((ImageView) dv("iv_code")).getDrawable() != first);
        findAccount("tester01");
        // The phone is masked by keeping the first three and last four digits: 13800001234 becomes
        // 138****1234.
        assertEquals("密保手机 138****1234", text("tv_bindphone"));
        assertEquals(View.GONE, dv("ll_bind_email").getVisibility());
        dclick("ll_bind_phone");
        // Once a code is sent, the button shows a 60-second countdown and is disabled until the
        // countdown ends.
        waitFor(() -> text("tv_send_code").equals("60s"));
        assertFalse(dv("tv_send_code").isEnabled());
        assertEquals("已向 138****1234 发送了一条验证码", text("tv_sendphone"));
        dtype("et_send_code", server.lastCode("13800001234"));
        dclick("btn_next");
        waitFor(() -> dv("tv_new_account") != null);
        assertEquals("您的账号：tester01", text("tv_new_account"));
        // An empty new password and then two differing ones are each refused with a toast before
        // anything reaches the server.
        dclick("btn_new_ok");
        assertTrue(toastShows("请输入新密码"));
        dtype("et_new_pwd", "newpass1");
        dtype("et_new_pwd2", "newpass2");
        dclick("btn_new_ok");
        assertTrue(toastShows("两次输入的密码不一致"));
        dtype("et_new_pwd2", "newpass1");
        dclick("btn_new_ok");
        waitFor(() -> dv("btn_pwd_back") != null);
        dclick("btn_pwd_back");
        // Closing the success page also closes the dialog. The login that follows proves the new
        // password is the one stored.
        assertFalse(dialog.isShowing());
        type(login, "et_account", "tester01");
        type(login, "et_pwd", "newpass1");
        click(login, "btn_login");
        waitFor(() -> logged("onLoginResult 18"));
    }

    @Test
    public void refusedCaptchaAndCodeShowTheServersMessageAndTheMailRouteSendsByMail() {
        server.account("tester01").put("email", "tester@example.com");
        openDialog();
        dtype("et_account", "tester01");
        // A wrong captcha is refused with the server's own message, and the dialog stays on the
        // first page so findAccount can retry.
        dtype("et_code", "ZZZZ");
        dclick("btn_ok");
        waitFor(() -> toastShows("图形验证码错误"));
        findAccount("tester01");
        assertEquals(View.GONE, dv("ll_bind_phone").getVisibility());
        assertEquals(View.GONE, dv("tv_no_bind").getVisibility());
        assertEquals("密保邮箱 te***@example.com", text("tv_bindemail"));
        dclick("ll_bind_email");
        waitFor(() -> text("tv_send_code").equals("60s"));
        assertEquals("已向 te***@example.com 发送了一条验证码", text("tv_sendphone"));
        String first = server.lastCode("tester@example.com");
        // Any code other than the one sent is wrong. If the sent code happens to be 000000, 111111
        // is used instead.
        dtype("et_send_code", first.equals("000000") ? "111111" : "000000");
        dclick("btn_next");
        waitFor(() -> toastShows("验证码错误或已过期"));
        // the countdown runs out (60 s), then a tap sends again, by mail as chosen
        long end = System.currentTimeMillis() + 70000;
        // This waits in real time for up to 70 s, pumping the looper every 200 ms, until the
        // countdown re-enables the button.
        while (!dv("tv_send_code").isEnabled() && System.currentTimeMillis() < end) {
            LockSupport.parkNanos(200_000_000L);
            waitFor(() -> true);
        }
        assertEquals("获取验证码", text("tv_send_code"));
        dclick("tv_send_code");
        waitFor(() -> server.received("/api/v1/security/code").size() == 2);
        // The second request goes to the same endpoint, and its way field shows the mail route
        // chosen earlier is kept on resend.
        assertEquals("mail", server.received("/api/v1/security/code").get(1).get("way"));
        dtype("et_send_code", server.lastCode("tester@example.com"));
        dclick("btn_next");
        waitFor(() -> dv("tv_new_account") != null);
    }

    @Test
    public void anAccountWithNothingBoundSaysSo() {
        // With neither a mobile nor an email seeded for tester01, only the no-bind notice shows.
        openDialog();
        findAccount("tester01");
        assertEquals(View.VISIBLE, dv("tv_no_bind").getVisibility());
        assertEquals(View.GONE, dv("ll_bind_phone").getVisibility());
        assertEquals(View.GONE, dv("ll_bind_email").getVisibility());
    }
}
