/*
 * Looks up resource ids by name and type through Resources.getIdentifier in the context's own
 * package. getIdentifier returns 0 when no such resource exists, and each method passes that 0 on.
 * stringValue then makes getString throw Resources.NotFoundException.
 */
package com.mivivan.sdk.Util;

import android.content.Context;

/**
 * 按名称查找资源id（在context的包内）
 */
public class ResUtil {
    private static int id(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int view(Context context, String name) {
        return id(context, name, "id");
    }

    public static int layout(Context context, String name) {
        return id(context, name, "layout");
    }

    public static int drawable(Context context, String name) {
        return id(context, name, "drawable");
    }

    public static int string(Context context, String name) {
        return id(context, name, "string");
    }

    public static String stringValue(Context context, String name) {
        return context.getString(string(context, name));
    }

    public static int style(Context context, String name) {
        return id(context, name, "style");
    }
}
