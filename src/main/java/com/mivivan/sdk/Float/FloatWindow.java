/*
 * Floating personal-center button: a 48dp ImageView added to the activity content at the left
 * edge, centred vertically, whose tap calls onExpand. show adds it only while it has no parent, so
 * a second show is ignored. dismiss removes it and fires onClose only if it was attached. The
 * context must be an Activity for show's cast.
 */
package com.mivivan.sdk.Float;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mivivan.sdk.Util.ResUtil;
import com.mivivan.sdk.Util.UiUtils;

/**
 * 悬浮窗：游戏界面上的个人中心按钮，点击展开个人中心
 */
public class FloatWindow {
    private final Context mContext;
    private final IOnItemClicked mListener;
    private final ImageView mView;

    public interface IOnItemClicked {
        void onExpand();

        void onBackItemClick();

        void onCloseItemClick();

        void onClose();
    }

    public FloatWindow(Context context, IOnItemClicked listener) {
        mContext = context;
        mListener = listener;
        mView = new ImageView(context);
        // ResUtil returns 0 if the drawable name is not found in the context's package.
        mView.setImageResource(ResUtil.drawable(context, "sdk_float_logo"));
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onExpand();
            }
        });
    }

    public View GetView() {
        return mView;
    }

    public void show(String tips) {
        if (mView.getParent() != null) {
            return;
        }
        // The tips text is set only as the content description, not drawn on screen.
        mView.setContentDescription(tips);
        // 48dp is converted to pixels so the button keeps the same physical size on any screen
        // density.
        int size = UiUtils.getPixelsFromDp(mContext, 48);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.START | Gravity.CENTER_VERTICAL);
        ((Activity) mContext).addContentView(mView, lp);
    }

    public void dismiss() {
        if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
            mListener.onClose();
        }
    }
}
