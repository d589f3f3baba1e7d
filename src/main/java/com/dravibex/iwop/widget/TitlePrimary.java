/*
 * Custom title bar that holds one bold title TextView, built in code, over the title background
 * colour resource.
 */
package com.dravibex.iwop.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.generallibrary.utils.DifViewUtils;
import com.dravibex.iwop.R;

/**
 * Top-level title bar of the main screens: a large bold title at the left, no navigation button.
 * Its height comes from the layout (or from whoever resizes it).
 */
public class TitlePrimary extends FrameLayout {
    private TextView mTvTitle;

    /**
     * This is the only constructor, the one layout inflation calls; the title view is built here,
     * so setTitle works straight after inflation.
     */
    public TitlePrimary(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(ContextCompat.getColor(context, R.color.colorTitleBg));
        mTvTitle = new TextView(context);
        // Vertically centred and start-aligned within whatever height the bar is given.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL | Gravity.START);
        lp.leftMargin = DifViewUtils.dp2px(context, 16);
        mTvTitle.setLayoutParams(lp);
        // 22sp, since setTextSize without a unit uses scaled pixels.
        mTvTitle.setTextSize(22);
        mTvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mTvTitle.setTextColor(Color.parseColor("#212121"));
        addView(mTvTitle);
    }

    public void setTitle(String title) {
        mTvTitle.setText(title);
    }

    /**
     * resId must name a string resource; an unknown id throws Resources.NotFoundException.
     */
    public void setTitle(int resId) {
        mTvTitle.setText(resId);
    }
}
