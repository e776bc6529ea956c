/*
 * Robolectric tests that drive the SDK's register pages from the entry page: quick register, phone
 * and email register, the privacy dialog and the real-name page. Each test clicks and types into
 * views by resource name and waits for the next activity. It then checks toasts, logged callbacks,
 * local storage and what the test server recorded. quickRegisterPage and registerWithCode are
 * shared opening steps. registerWithCode needs a page that has et_phone, tv_code and et_code.
 */
package com.mivivan.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mivivan.sdk.GWSDK;
import com.mivivan.sdk.SDKGlobal;
import com.mivivan.sdk.Util.LocalDataStore;
import com.mivivan.sdk.Util.ResUtil;
import com.mivivan.sdk.Util.prefs.LoginDataConfig;
import com.mivivan.sdk.view.dialog.PrivacyPolicyDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

public class RegisterTest extends AppTestBase {
    private static final String PHONE = "13800138000";

    /**
     * Casts the named view to TextView, so a name that resolves to another view type throws
     * ClassCastException.
     */
    private static String text(Activity a, String name) {
        return ((TextView) view(a, name)).getText().toString();
    }

    /**
     * A dialog cannot go through view(Activity, name), so the id is resolved with ResUtil.view
     * against the dialog's own context.
     */
    private static String text(Dialog d, String name) {
        return ((TextView) d.findViewById(ResUtil.view(d.getContext(), name))).getText().toString();
    }

    /** From the entry page to the quick-register page with the generated account filled in. */
    private Activity quickRegisterPage() {
        launch();
        click(nextPage("MainActivity"), "btn_quick");
        Activity reg = nextPage("RegisterActivity");
        // The password field is filled after the page opens, so reading it earlier would give an
        // empty string.
        waitFor(() -> !text(reg, "et_pwd").isEmpty());
        return reg;
    }

    /** Asks for a code on a phone or email register page, then registers with it (or a wrong one). */
    private void registerWithCode(Activity page, String target, boolean rightCode) {
        type(page, "et_phone", target);
        click(page, "tv_code");
        // Waits for two things: the server holds a code for this target, and the button shows the
        // 60-second resend countdown. Only then is the request finished and the code readable.
        waitFor(() -> server.lastCode(target) != null && text(page, "tv_code").equals("60秒后重发"));
        // A wrong code is made by prefixing "0", so "123456" becomes "0123456", which cannot match
        // the issued code.
        type(page, "et_code", rightCode ? server.lastCode(target) : "0" + server.lastCode(target));
        click(page, "btn_resgister");
    }

    @Test
    public void quickRegisterShowsTheAccountStoresItAndLogsIn() {
        Activity reg = quickRegisterPage();
        String account = text(reg, "et_account"), pwd = text(reg, "et_pwd");
        // The generated account name begins with "gw".
        assertTrue(account.startsWith("gw"));
        click(reg, "btn_register");
        Activity ok = nextPage("RegisterSuccessActivity");
        assertTrue(reg.isFinishing());
        assertEquals("账号：" + account, text(ok, "tv_account"));
        assertEquals("密码：" + pwd, text(ok, "tv_pwd"));
        // Advances the main looper 300 ms so the account screenshot is written before the Pictures
        // directory is listed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        File[] shots = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one file must exist, named "account_…" and not empty.
        assertTrue(shots.length == 1 && shots[0].getName().startsWith("account_") && shots[0].length() > 0);
        // The new account is kept both in the local user store and in the saved login accounts.
        assertEquals(account, LocalDataStore.getAllLocalUsers(app).get(0).username);
        assertTrue(LoginDataConfig.getloginAccount(app).contains(account));
        click(ok, "btn_enter");
        // The same "onLoginResult 18" log line marks a completed login in every test here.
        waitFor(() -> logged("onLoginResult 18"));
        assertTrue(ok.isFinishing());
        // Entering the game sends exactly one request to the verify endpoint.
        assertEquals(1, server.received("/api/user/verify/1").size());
    }

    @Test
    public void quickRegisterRefusesUntickedEmptyAndTakenThenBindsPhone() {
        Activity reg = quickRegisterPage();
        // iv_check toggles the agreement tick, so this first click unticks it and the next click
        // ticks it again.
        click(reg, "iv_check");
        click(reg, "btn_register");
        assertTrue(toastShows("请勾选用户协议和隐私政策"));
        click(reg, "iv_check");
        String pwd = text(reg, "et_pwd");
        // A password of a single space is rejected on the page itself, which is why the toast is
        // asserted without waiting.
        type(reg, "et_pwd", " ");
        click(reg, "btn_register");
        assertTrue(toastShows("请输入正确的账号或密码"));
        type(reg, "et_pwd", pwd);
        // "tester01" already exists on the server, so this refusal comes back asynchronously and
        // the page must stay open.
        type(reg, "et_account", "tester01");
        click(reg, "btn_register");
        waitFor(() -> toastShows("账号已存在"));
        assertFalse(reg.isFinishing());
        type(reg, "et_account", "newuser01");
        click(reg, "btn_register");
        click(nextPage("RegisterSuccessActivity"), "btn_bind");
        Activity bind = nextPage("BindPhoneActivity");
        // On the bind page reached after registering, the back button is GONE, and the login still
        // completes.
        assertEquals(View.GONE, view(bind, "iv_back").getVisibility());
        waitFor(() -> logged("onLoginResult 18"));
    }

    @Test
    public void hiddenUntickedPrivacyPanelStillLetsTheUserRegister() {
        // The privacy panel is hidden and left unticked before launch; registration still
        // proceeds.
        GWSDK.getInstance().closPrivacyPolicy();
        GWSDK.getInstance().unCheckPrivacyPolicy();
        Activity reg = quickRegisterPage();
        // The panel is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, view(reg, "lv_privacy_policy").getVisibility());
        click(reg, "btn_register");
        nextPage("RegisterSuccessActivity");
    }

    @Test
    public void phoneRegisterCountsDownAndLogsIn() {
        launch();
        click(nextPage("MainActivity"), "btn_register");
        Activity page = nextPage("RegisterPhoneActivity");
        registerWithCode(page, PHONE, true);
        waitFor(() -> logged("onLoginResult 18"));
        assertTrue(page.isFinishing());
        // The page has finished, but its countdown keeps ticking from 60 to 59.
        waitFor(() -> text(page, "tv_code").equals("59秒后重发"));
        // The server stores the mobile on the account named by SDKGlobal.userInfo's "account".
        assertEquals(PHONE, server.account(SDKGlobal.userInfo.get("account")).get("mobile"));
    }

    @Test
    public void phoneRegisterShowsRefusals() {
        launch();
        click(nextPage("MainActivity"), "btn_register");
        Activity page = nextPage("RegisterPhoneActivity");
        // With no phone typed, the code button refuses before any request is made.
        click(page, "tv_code");
        assertTrue(toastShows("请输入手机号码"));
        registerWithCode(page, PHONE, false);
        waitFor(() -> toastShows("验证码错误或已过期"));
        assertFalse(page.isFinishing());
        // Unticking the agreement makes the register button refuse with the agreement toast.
        click(page, "iv_check");
        click(page, "btn_resgister");
        assertTrue(toastShows("请同意《用户服务注册协议及隐私政策》"));
    }

    @Test
    public void emailModeLeadsToEmailRegisterWhichLogsIn() {
        // register_mode "2" in the init data turns quick register's link into email register.
        server.initData.put("register_mode", "2");
        Activity reg = quickRegisterPage();
        assertEquals("邮箱注册", text(reg, "tv_phone_register"));
        click(reg, "tv_phone_register");
        // Back from email register returns to the entry page, whose register button also leads to
        // email register in this mode.
        click(nextPage("RegisterEmailActivity"), "iv_back");
        click(nextPage("MainActivity"), "btn_register");
        Activity page = nextPage("RegisterEmailActivity");
        registerWithCode(page, "new@mail.example", true);
        waitFor(() -> logged("onLoginResult 18"));
        assertTrue(page.isFinishing());
        assertEquals("new@mail.example", server.account(SDKGlobal.userInfo.get("account")).get("email"));
    }

    @Test
    public void privacyPolicyDialogShowsTheServerTextAndCloses() {
        Activity reg = quickRegisterPage();
        click(reg, "tv_privacy_policy");
        // Takes the first shown PrivacyPolicyDialog; get() throws if none was shown.
        PrivacyPolicyDialog d = (PrivacyPolicyDialog) ShadowDialog.getShownDialogs().stream()
                .filter(x -> x instanceof PrivacyPolicyDialog).findFirst().get();
        // The message text comes from the server, so it is waited for.
        waitFor(() -> text(d, "tv_msg").contains("不会向第三方出售"));
        assertEquals("隐私政策", text(d, "tv_title"));
        d.findViewById(ResUtil.view(app, "iv_close")).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void realNamePageChecksFieldsAndSubmits() {
        // With newAccountRealName "1", a new account is sent on to the ID card page after
        // registering.
        server.newAccountRealName = "1";
        launch();
        click(nextPage("MainActivity"), "btn_register");
        registerWithCode(nextPage("RegisterPhoneActivity"), PHONE, true);
        Activity id = nextPage("IdCardActivity");
        // Fields are checked in order: name first, then an empty card number, then the card
        // number's format.
        click(id, "btn_ok");
        assertTrue(toastShows("请输入真实姓名"));
        type(id, "et_name", "张三");
        click(id, "btn_ok");
        assertTrue(toastShows("请输入身份证号"));
        type(id, "et_card", "12345");
        click(id, "btn_ok");
        waitFor(() -> toastShows("身份证号码格式不正确"));
        assertFalse(id.isFinishing());
        // An 18-character number ending in X passes and closes the page.
        type(id, "et_card", "11010119900307123X");
        click(id, "btn_ok");
        waitFor(id::isFinishing);
        assertEquals("0", server.account(SDKGlobal.userInfo.get("account")).get("real_name"));
    }
}
