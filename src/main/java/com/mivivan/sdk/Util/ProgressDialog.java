/*
 * Shows a loading dialog built from resources looked up by name (style gw_dialog, layout
 * progress_dialog_gw, text view gw_textView) and keeps the latest one in a static field so
 * removeDialog can dismiss it later.
 */
package com.mivivan.sdk.Util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class ProgressDialog {
    /**
     * Holds only the last dialog shown; another loadDialog replaces the reference, so removeDialog
     * dismisses only the newest.
     */
    private static Dialog mDialog;
    // 加载对话框
    public static Dialog loadDialog(Context context, String message) {
        int styleId = context.getResources().getIdentifier("gw_dialog",
                "style", context.getPackageName());
        mDialog = new Dialog(context, styleId);
        View view = LayoutInflater.from(context).inflate(context
                .getResources().getIdentifier("progress_dialog_gw",
                        "layout", context.getPackageName()), null);
        TextView text = view
                .findViewById(context.getResources().getIdentifier(
                                "gw_textView", "id",
                                context.getPackageName()));
        text.setText(message);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(view);
        mDialog.setCanceledOnTouchOutside(true);
        // Must come after setCanceledOnTouchOutside(true), which also switches cancelable on; with
        // cancelable false, neither the back key nor an outside touch closes the dialog.
        mDialog.setCancelable(false);
        mDialog.show();
        return mDialog;
    }

    public static void removeDialog() {
        // Needs a prior loadDialog call in the process, since mDialog is null until then.
        if(mDialog.isShowing()){
            mDialog.dismiss();
        }
    }

}
