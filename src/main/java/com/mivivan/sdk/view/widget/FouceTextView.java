/*
 * Defines a TextView that always reports itself as focused, whatever the real focus state.
 * TextView's marquee scrolling for single-line ellipsized text runs only while the view is focused
 * or selected, so this lets it scroll without taking focus.
 */
package com.mivivan.sdk.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FouceTextView extends TextView {
    public FouceTextView(Context context) {
        super(context);
    }

    public FouceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FouceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FouceTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Only the focus check is overridden, so focus traversal and key input still follow the real
     * focus.
     */
    @Override
    public boolean isFocused() {
        return true;
    }
}
