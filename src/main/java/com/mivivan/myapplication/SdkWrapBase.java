/*
 * Abstract base for game-side SDK wrappers, requiring a context setter and an email send that
 * takes a JSON string.
 */
package com.mivivan.myapplication;

import android.content.Context;

/**
 * 游戏侧 SDK 封装的基类
 */
public abstract class SdkWrapBase {
    public abstract void setContext(Context context);

    public abstract void sendEmail(String json_str);
}
