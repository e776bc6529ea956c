/*
 * Fetches a bitmap from a URL on GWSDK's thread pool, then sets it on the given view through
 * view.post so the change runs on the view's thread. The view must be an ImageView for the cast in
 * the posted runnable to succeed. Fetch or decode failures are logged and leave the current image
 * unchanged.
 */
package com.mivivan.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.mivivan.sdk.Util.SdkUtil;

import java.io.InputStream;
import java.net.URL;

/**
 * 更换悬浮窗图片：从初始化给出的 sdk_logo 地址加载
 */
public class ChangeImage {
    private final View mView;

    public ChangeImage(View view) {
        mView = view;
    }

    public void onChange(final String url) {
        // The network read runs on the pool so it never blocks the caller's thread.
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream returns null when the bytes are not a decodable image.
                    if (bitmap == null) {
                        SdkUtil.LogErr("ChangeImage", "not an image: " + url);
                        return;
                    }
                    mView.post(new Runnable() {
                        @Override
                        public void run() {
                            ((ImageView) mView).setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    SdkUtil.LogErr("ChangeImage", e.toString());
                }
            }
        });
    }
}
