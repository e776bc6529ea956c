/*
 * Hosts the SDK's H5 pages in a WebView, exposes an H5Bridge to their JavaScript as native, and
 * routes every navigation by URL pattern. Construction runs init, which creates the bridge before
 * initWebView registers it. setHandler then shares one Handler with the bridge and with the page
 * callbacks, which post SDKGlobal's load-start and load-finish codes. shouldOverrideUrlLoading
 * returns true for every URL, so this class decides each load itself: a checked local file, a
 * local index page, an external app intent, a same-host page in place, or another host opened
 * externally. One payment-check page is fetched by hand with a Referer header.
 */
package com.mivivan.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mivivan.sdk.Util.SdkUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SdkWebView extends WebView {

    private Context mContext;
    private H5Bridge mH5Bridge;
    private Handler mHandler = null;

    public SdkWebView(Context context) {
        super(context);
        init(context);
    }

    public SdkWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The bridge must exist before initWebView, because that method passes mH5Bridge to
     * addJavascriptInterface; swapping the two calls would pass null.
     */
    private void init(Context context) {
        this.mContext = context;

        this.mH5Bridge = new H5Bridge(this.mContext);
        initWebView();
    }

    /**
     * Must be called before any page loads, because onPageStarted and onPageFinished send to
     * mHandler with no null check. The bridge receives the same handler through setmHandler.
     */
    public void setHandler(Handler handler) {
        SdkUtil.LogInfo("SdkWebView","setHandler");
        this.mHandler = handler;
        if(null != this.mH5Bridge){
            this.mH5Bridge.setmHandler(this.mHandler);
        }
    }
    /**
     * Cuts the path at the first '?' or '#', percent-decodes it, canonicalizes it (resolving ..
     * and symbolic links) and accepts it only if it lies strictly under the files directory. For
     * example, "/data/data/pkg/files/h5/a.html?x=1" is cut at '?' and passes, while
     * "/data/data/pkg/files/../other/b" resolves outside and fails. Appending the separator
     * rejects the directory itself and siblings such as files2. An IOException counts as outside.
     */
    private boolean isInFilesDir(String path) {
        int end = path.length();
        int query = path.indexOf('?');
        int fragment = path.indexOf('#');
        if (query >= 0) end = Math.min(end, query);
        if (fragment >= 0) end = Math.min(end, fragment);
        try {
            String base = mContext.getFilesDir().getCanonicalPath();
            String target = new File(Uri.decode(path.substring(0, end))).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void initWebView() {
        // setWebContentsDebuggingEnabled is static and affects every WebView in the process. It
        // exists only from API 19, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // chromium, debugging follows the SDK's debug switch
            setWebContentsDebuggingEnabled(SDKGlobal.DEBUG);
        }
        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheMaxSize(200*1024*1024);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);


        WebViewClient webviewClient = new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                SdkUtil.LogInfo("mHandler.sendEmptyMessage(SdkUtil.LoadStart)");
                mHandler.sendEmptyMessage(SDKGlobal.LoadStart);
            }


            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Stays null for other URLs and when the fetch throws, which leaves the WebView to
                // load the request normally.
                WebResourceResponse response = null;
                if(url.contains("mmpayweb-bin/checkmweb")) {
                    try {
                        URL u = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                        conn.setDoInput(true);            //允许输入流，即允许下载
                        conn.setUseCaches(false);         //设置是否使用缓存
                        conn.setConnectTimeout(5000);     //设置超时时间为5秒
                        conn.setReadTimeout(3000);
                        conn.setRequestMethod("GET");     //设置请求方法为get
                        conn.setRequestProperty("Referer", SDKGlobal.URLBase);
                        conn.connect();
                        InputStream inputStream;
                        // On 200 the open stream is handed to the WebView, which reads it after
                        // this method returns. The connection is therefore left open here, since
                        // disconnecting would cut off the body.
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            inputStream = conn.getInputStream();
                            String contentType = conn.getContentType();
                            // Takes the text after "charset=" in Content-Type, so "text/html;
                            // charset=GBK" gives "GBK". Without a Content-Type or a charset, utf-8
                            // is used. The MIME type is reported as text/html either way.
                            String encoding = contentType != null && contentType.contains("charset=") ? contentType.split("charset=")[1] : "utf-8";
                            response = new WebResourceResponse("text/html", encoding, inputStream);
                        } else {
                            // Any other status becomes an empty body. From API 21 it also carries
                            // the server's status code and reason.
                            response = new WebResourceResponse("", "", null);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                response.setStatusCodeAndReasonPhrase(conn.getResponseCode(), conn.getResponseMessage());
                            }
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return response;
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url)
            {
                SdkUtil.LogInfo("Loading:" + url);
                String gw = SDKGlobal.URLWXPay;
                if(url.contains(gw)){
                    // Splitting with limit 2 keeps everything after the first match, so the prefix
                    // plus "/data/user/0/pkg/files/p.html" yields "/data/user/0/pkg/files/p.html".
                    // A path outside the files directory is dropped silently but still returns
                    // true, so the original URL is never loaded.
                    String filePath = url.split(gw,2)[1];
                    if (isInFilesDir(filePath)) {
                        view.loadUrl("file://" +filePath);
                    }
                    return true;
                }
                else if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    // If anything in the try throws, a localized not-installed string, looked up
                    // by resource name, is toasted instead.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        SdkUtil.startActivityUtil(intent);
                    }
                    catch (Exception e) {
                        int messageId = mContext.getResources().getIdentifier("alipay_not_installed", "string", mContext.getPackageName());
                        String message = mContext.getResources().getString(messageId);
                        SdkUtil.printToast(message);
                    }
                    return true;
                }
                else if (url.startsWith("local://")) {
                    view.loadUrl("file://" + mContext.getFilesDir().toString() + "/h5sdk/index.html?" + Math.random() + "#" + url.substring(8));
                    return true;
                }else if(url.contains("mmpayweb-bin/checkmweb")){
                    SdkUtil.LogInfo("url:" +url);
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    String urlBase = SDKGlobal.URLBase;
                    SdkUtil.LogInfo("urlBase:" +urlBase);
                        extraHeaders.put("Referer", urlBase);
                    // Reloads the same URL with a Referer header set to the SDK base.
                    view.loadUrl(url, extraHeaders);
                    return true;
                }else {
                    if (url.startsWith("weixin://wap/pay?")) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        // The query shows whether any installed app handles this intent. With
                        // none, a not-installed toast replaces the launch.
                        List<ResolveInfo> activities = mContext.getPackageManager()
                                .queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
                        if (activities.size() == 0) {
                            SdkUtil.LogInfo("未检查到微信客户端");
                            int messageId = mContext.getResources().getIdentifier("wx_not_installed", "string", mContext.getPackageName());
                            String message = mContext.getResources().getString(messageId);
                            SdkUtil.printToast(message);
                        } else {
                            SdkUtil.LogInfo("启动微信客户端开始");
                            SdkUtil.startActivityUtil(intent);
                            SdkUtil.LogInfo("启动微信客户端完成");
                        }
                        return true;
                    } else if (url.startsWith("http") || url.startsWith("https")) {
                        if (Uri.parse(SDKGlobal.URLBase).getHost().equals(Uri.parse(url).getHost())) {
                            view.loadUrl(url);
                        } else {// 其他站点不带 native 接口，交给浏览器打开
                            SdkUtil.startActivityUtil(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    }

                }

                // A URL matching no branch, for example any other scheme, ends here and is not
                // loaded.
                return true;
            }

            @Override
            public void onPageFinished(WebView view,String url){
                super.onPageFinished(view,url);
                SdkUtil.LogInfo("onPageFinished mHandler.sendEmptyMessage(SdkUtil.LoadFinsh)");
                mHandler.sendEmptyMessage(SDKGlobal.LoadFinsh);
            }
        };

        setWebViewClient(webviewClient);

        // Each override only calls the default implementation, so dialogs and progress behave as
        // in a stock WebChromeClient.
        WebChromeClient webchromeClient = new WebChromeClient()
        {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
            {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result)
            {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        };
        setWebChromeClient(webchromeClient);

        webSettings.setJavaScriptEnabled(true);
        // Every page this view loads can call the bridge through the global name native.
        addJavascriptInterface(mH5Bridge,"native");
    }
}
