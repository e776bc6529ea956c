/*
 * Covers payment from the game through the stub server, the H5 pay page in SDKActivity with its
 * bridge, SdkWebView's routing of links, and replacing the unpacked H5 SDK. login() is overridden
 * to wrap the SDK listener so that pay results are recorded in order. Pay pages are opened from
 * the intent the SDK starts, and their bridge is taken from the web view's "native" interface.
 */
package com.mivivan.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.mivivan.sdk.GWSDK;
import com.mivivan.sdk.H5Bridge;
import com.mivivan.sdk.Listener.ISDKListener;
import com.mivivan.sdk.SDKActivity;
import com.mivivan.sdk.SDKGlobal;
import com.mivivan.sdk.SDKPayInfo;
import com.mivivan.sdk.SdkWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** Pay, the H5 SDK page and its bridge, SdkWebView's links, and the H5 SDK update, from the launcher. */
public class PayTest extends AppTestBase {
    /**
     * Each payResult code is appended here followed by a space, so a single failure reads as
     * PAY_FAIL + " ".
     */
    private final StringBuilder payResults = new StringBuilder();

    /** Launches, logs in with the seeded account from the login screens, and records the SDK's pay results. */
    @Override
    protected void login() {
        super.login();
        // The wrap happens after the login because that is when the SDK's listener exists. Every
        // call still reaches the real listener through invoke.
        ISDKListener real = GWSDK.getInstance().mSdkListener;
        GWSDK.getInstance().mSdkListener = (ISDKListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ISDKListener.class}, (p, m, args) -> {
                    // Only payResult is recorded. All other callbacks pass straight through.
                    if (m.getName().equals("payResult")) payResults.append(args[0]).append(' ');
                    return m.invoke(real, args);
                });
    }

    /**
     * Builds the game's order JSON. Money 600 for gold_6 reaches the server as amount 6 with
     * product csjs6, while money 50 is refused as not above zero.
     */
    private static String order(String product, int money) {
        return "{\"money\":" + money + ",\"moneyType\":\"CNY\",\"type\":1,\"productId\":\"" + product
                + "\",\"productName\":\"gold\",\"server_id\":3,\"server_name\":\"s3\",\"role_name\":\"hero\","
                + "\"role_level\":12,\"role_id\":\"r9\"}";
    }

    /** Pays from the game and opens the pay page the SDK starts. */
    private SDKActivity payPage() {
        SdkWrap.getInstance().pay("onPay", order("gold_6", 600));
        // The pay page is the activity started with the url extra "pay". Waiting on that extra
        // skips other pages the SDK may start.
        waitFor(() -> {
            Intent i = shadowOf(app).peekNextStartedActivity();
            return i != null && "pay".equals(i.getStringExtra("url"));
        });
        return Robolectric.buildActivity(SDKActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static SdkWebView web(Activity a) {
        // The SDK places its web view as the first child of the container.
        return (SdkWebView) ((ViewGroup) view(a, "gw_webViewContent")).getChildAt(0);
    }

    private static H5Bridge bridge(Activity a) {
        // The page's bridge is registered under the JavaScript name "native".
        return (H5Bridge) shadowOf(web(a)).getJavascriptInterface("native");
    }

    private String payUrl() {
        return "file://" + app.getFilesDir() + "/h5sdk/index.html#/pay";
    }

    @Test
    public void payOpensThePayPageAndEndsUnpaid() throws Exception {
        login();
        SDKActivity page = payPage();
        assertTrue(new File(app.getFilesDir(), "h5sdk/index.html").isFile());
        assertEquals(payUrl(), shadowOf(web(page)).getLastLoadedUrl());
        // The test calls onPageFinished itself, which is what hides the loading view.
        shadowOf(web(page)).getWebViewClient().onPageFinished(web(page), payUrl());
        waitFor(() -> view(page, "gw_loading").getVisibility() == View.GONE);

        // The bridge returns the created order id and the session. The order id leads to the
        // server's record, and its cp_order_id leads back to the game's order.
        JSONObject ids = new JSONObject(bridge(page).getSdkOrderId());
        Map<String, String> o = server.order(ids.getString("order"));
        assertEquals(server.account("tester01").get("session"), ids.getString("session"));
        assertEquals("csjs6", o.get("product_id"));
        assertEquals("6", o.get("amount"));
        assertEquals("3", o.get("server_id"));
        assertEquals("gold_6", server.order(o.get("cp_order_id")).get("productId"));

        // An unpaid order gives PAY_FAIL to the listener and to the page's onPay callback. The
        // server's pay status is queried with the same order id, and the page closes.
        bridge(page).payResult();
        waitFor(() -> payResults.length() > 0);
        assertEquals(GWSDK.PAY_FAIL + " ", payResults.toString());
        waitFor(() -> logged("commonCallback javascript:onPay(" + GWSDK.PAY_FAIL + ")"));
        assertEquals(ids.getString("order"), server.received("/api/v1/pay/order/paystatus").get(0).get("order_id"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void refusedPaymentsOpenNoPayPage() {
        // Before any init, a pay request is refused with a toast.
        GWSDK.getInstance().reqeustPay(app, new SDKPayInfo());
        assertTrue(toastShows("初始化失败"));
        login();
        SdkWrap.getInstance().pay("onPay", order("gold_7", 700));
        waitFor(() -> server.received("/api/pay/cporder").size() == 1);
        SdkWrap.getInstance().pay("onPay", order("gold_6", 50));
        waitFor(() -> toastShows("Amount 必须大于0"));

        SDKPayInfo info = new SDKPayInfo();
        info.setProductId("csjs6");
        info.setAmount(6);
        // An order without a CpOrderId is refused before any order is created on the server.
        GWSDK.getInstance().reqeustPay(game, info);
        waitFor(() -> toastShows("CpOrderId 不能为空"));
        assertTrue(server.received("/api/v1/pay/order/create").isEmpty());

        // A session the server no longer knows makes order creation fail. The result is PAY_FAIL,
        // a toast with the server's reason, and no pay page.
        SDKGlobal.userInfo.put("session", "expired");
        SdkWrap.getInstance().pay("onPay", order("gold_6", 600));
        waitFor(() -> payResults.length() > 0);
        assertEquals(GWSDK.PAY_FAIL + " ", payResults.toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("订单创建失败："));
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void bridgeAnswersThePayPage() throws Exception {
        login();
        SDKActivity page = payPage();
        H5Bridge b = bridge(page);
        JSONObject init = new JSONObject(b.htmlInit());
        assertEquals("1001", init.getString("app_id"));
        assertEquals("1.0.0", init.getString("sdk_version"));
        assertEquals("tester01", new JSONObject(b.getLoginInfo()).getString("account"));
        assertEquals("Android", new JSONObject(b.device()).getString("os"));
        byte[] jpg = app.getAssets().open("h5bg.jpg").readAllBytes();
        // The background is the h5bg.jpg asset returned as a base64 JPEG data URI.
        assertEquals("data:image/jpeg;base64," + java.util.Base64.getEncoder().encodeToString(jpg), b.getBgBase64());

        ViewGroup close = view(page, "gw_zfCloseLayout");
        // zfBackBtn adds one close button. After the page moves to another URL, tapping it reloads
        // the pay URL.
        b.zfBackBtn();
        waitFor(() -> close.getChildCount() == 1);
        web(page).loadUrl("https://h5.sdk-host.example/pay/way");
        close.getChildAt(0).performClick();
        assertEquals(payUrl(), shadowOf(web(page)).getLastLoadedUrl());
        b.closeZfBackBtn();
        waitFor(() -> close.getChildCount() == 0);
        b.closeUserCente();
        waitFor(page::isFinishing);
    }

    @Test
    public void pageLogsInAndOut() throws Exception {
        login();
        SDKActivity page = payPage();
        // A status of 0 is ignored and the logged-in account is kept. Status 1 logs in with the
        // given session and stores it in the session preferences.
        bridge(page).loginResult("{\"status\":0,\"data\":{\"session\":\"x\"}}");
        assertEquals("tester01", new JSONObject(bridge(page).getLoginInfo()).getString("account"));
        String session = server.account("tester01").get("session");
        ShadowLog.clear();
        bridge(page).loginResult("{\"status\":1,\"data\":{\"account\":\"tester01\",\"user_id\":\""
                + server.account("tester01").get("uid") + "\",\"session\":\"" + session + "\"}}");
        waitFor(() -> logged("onLoginResult 18"));
        assertTrue(page.isFinishing());
        assertEquals(session, app.getSharedPreferences("gwsdk_session", 0).getString("sdkSession", null));

        // Logout clears the login info and the stored session, reports a switch of account, and
        // opens the login entry page.
        bridge(page).logout();
        waitFor(() -> logged("onSwitchAccount"));
        assertTrue(new JSONObject(bridge(page).getLoginInfo()).length() == 0);
        assertNull(app.getSharedPreferences("gwsdk_session", 0).getString("sdkSession", null));
        nextPage("MainActivity");
    }

    @Test
    public void webViewRoutesThePagesLinks() {
        login();
        SDKActivity page = payPage();
        SdkWebView w = web(page);
        WebViewClient c = shadowOf(w).getWebViewClient();
        String files = app.getFilesDir().toString();
        assertTrue(c.shouldOverrideUrlLoading(w, "local://user_center"));
        String url = shadowOf(w).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://" + files + "/h5sdk/index.html?") && url.endsWith("#user_center"));
        c.shouldOverrideUrlLoading(w, SDKGlobal.URLWXPay + files + "/h5sdk/wx.html");
        assertEquals("file://" + files + "/h5sdk/wx.html", shadowOf(w).getLastLoadedUrl());
        // A path that climbs out of the files folder with .. is not loaded, so the last loaded URL
        // stays wx.html.
        c.shouldOverrideUrlLoading(w, SDKGlobal.URLWXPay + files + "/../shared_prefs/gwsdk_session.xml");
        assertEquals("file://" + files + "/h5sdk/wx.html", shadowOf(w).getLastLoadedUrl());
        c.shouldOverrideUrlLoading(w, SDKGlobal.URLBase + "/help");
        assertEquals(SDKGlobal.URLBase + "/help", shadowOf(w).getLastLoadedUrl());
        // Links outside URLBase are not loaded in the page. They are handed to another app through
        // an ACTION_VIEW intent.
        c.shouldOverrideUrlLoading(w, "https://news.example/a");
        assertEquals(SDKGlobal.URLBase + "/help", shadowOf(w).getLastLoadedUrl());
        assertEquals("https://news.example/a", shadowOf(app).getNextStartedActivity().getDataString());

        String wx = "weixin://wap/pay?prepayid=7";
        c.shouldOverrideUrlLoading(w, wx);
        // With nothing resolving the weixin link, a toast is shown and no activity starts. Once a
        // resolver is added, the link is started.
        waitFor(() -> toastShows("未安装微信"));
        assertNull(shadowOf(app).peekNextStartedActivity());
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "wx.app";
        ri.activityInfo.name = "wx.app.Pay";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(wx)), ri);
        c.shouldOverrideUrlLoading(w, wx);
        assertEquals(wx, shadowOf(app).getNextStartedActivity().getDataString());

        c.shouldOverrideUrlLoading(w, "alipays://platformapi/startapp?id=1");
        assertEquals("alipays://platformapi/startapp?id=1", shadowOf(app).getNextStartedActivity().getDataString());
        // With activity checks on, starting an unresolvable intent throws in Robolectric. That is
        // what leads to the missing-Alipay toast.
        shadowOf(app).checkActivities(true);
        c.shouldOverrideUrlLoading(w, "alipays://platformapi/startapp?id=2");
        waitFor(() -> toastShows("未安装支付宝"));
    }

    @Test
    public void newerH5SdkReplacesTheUnpackedOne() {
        // A newer sdk_version in the init data downloads the zip once, unpacks it over the old
        // files, deletes the zip and stores the new version.
        server.initData.put("sdk_version", "1.0.1");
        launch();
        File index = new File(app.getFilesDir(), "h5sdk/index.html");
        waitFor(() -> read(index).contains("H5 SDK 1.0.1") && !new File(app.getFilesDir(), "h5sdk.zip").exists());
        assertEquals(1, server.received("/static/h5sdk.zip").size());
        assertEquals("1.0.1", app.getSharedPreferences("gwsdk_info", 0).getString("sdk_version", null));
    }

    @Test
    public void failedH5SdkDownloadKeepsTheUnpackedOne() {
        server.initData.put("sdk_version", "1.0.1");
        // The download from this URL fails. The old unpacked page stays, and no new version is
        // stored.
        server.initData.put("sdk_url", "https://h5.sdk-host.example/static/h5sdk.bin");
        launch();
        waitFor(() -> logged("DownloadSdkTask"));
        assertTrue(read(new File(app.getFilesDir(), "h5sdk/index.html")).contains("native.getSdkOrderId()"));
        assertNull(app.getSharedPreferences("gwsdk_info", 0).getString("sdk_version", null));
    }

    /**
     * An unreadable or missing file gives "", so waits that poll before the file exists just read
     * as false.
     */
    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
