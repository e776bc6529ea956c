/*
 * Static helpers that read screen metrics from the Context's resources or WindowManager on every
 * call and show a toast placed by screen height; nothing is cached.
 */
package com.mivivan.sdk.Util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * 功能描述: 常用方法类
 */
public class UiUtils {
    private UiUtils(){

    }
    /**
     * 描述 - 获取屏幕方向
     *
     * @param context 上下文
     * @return 1竖屏|2横屏
     */
    public static int getScreenOrientation(Context context){
        // Gives Configuration.ORIENTATION_PORTRAIT (1), ORIENTATION_LANDSCAPE (2) or 0 when
        // undefined.
        return context.getResources().getConfiguration().orientation;
    }
    /**
     * dp转成像素值
     *
     * @param context 上下文
     */
    public static int getPixelsFromDp(Context context, int dps) {
        int pixels = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Multiplying before dividing keeps integer precision, and the result truncates: 10 dp at
        // densityDpi 420 gives 4200 / 160 = 26.
        pixels = dps * dm.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        return pixels;
    }
    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // If the framework has no such resource, getIdentifier returns 0 and getDimensionPixelSize
        // throws Resources.NotFoundException.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * 获取屏幕高度，API 17 及以上为屏幕真实高度
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        // -1 signals that no WindowManager was available.
        if (wm == null) {
            return  -1;
        }
        Point point = new Point();
        // getRealSize includes system bars such as the navigation bar, while getSize leaves out
        // that decoration, so the result depends on the API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getRealSize(point);
        }else{
            wm.getDefaultDisplay().getSize(point);
        }
        return point.y;
    }

    /**
     * 居中显示toast
     *
     * @param msg 显示的信息
     */
    public static void gwShowToast(Context context ,String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);

        //获取屏幕高度
        int height = point.y;
        // BOTTOM gravity with a y offset of half the height lifts the toast to about mid-screen; a
        // height of 2000 puts its bottom edge 1000 px up.
        toast.setGravity(Gravity.BOTTOM,0,height / 2);

        toast.show();
    }
}
