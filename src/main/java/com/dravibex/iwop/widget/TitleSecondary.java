/*
 * Builds a title bar by inflating layout_title_secondary into this FrameLayout, then wiring the
 * back area and the right-hand text item to callbacks. The callbacks are read only when a click
 * arrives, so listeners may be set at any time. Setters change the title text, show or enable the
 * right item, swap it with a progress view, hide the bottom line or clear the background. setFit
 * grows the bar by the status-bar height and pads its top, keeping the old height so a later
 * setFit(false) can undo it.
 */
package com.dravibex.iwop.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.generallibrary.utils.DifWindowUtils;
import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;

public class TitleSecondary extends FrameLayout{
    private TextView mTVRight;
    private OnMenuItemClickPwListener mListener;
    private OnMenuImgClickPwListener mImgListener;
    private OnNavigationBtnClickListener mNavigationClickListener;
    private View mProgress;
    /**
     * Layout height saved by setFit(true) before it adds the status-bar height; setFit(false)
     * writes it back.
     */
    private int mOriginHeight;
    private View mViewBottomLine;

    public TitleSecondary(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    private void init(Context context,AttributeSet attrs){
        // Inflating with this as root attaches the layout's children here, which the findViewById
        // calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.layout_title_secondary, this);
        // The layout params are only logged; nothing in init reads this height.
        if(getLayoutParams()!=null){
            Logger.i(1, "height:"+getLayoutParams().height);
        }else{
            Logger.i(1, "layoutParams null");
        }
        mProgress = findViewById(R.id.progress_bar);
        mViewBottomLine = findViewById(R.id.view_title_bottom_line);
        findViewById(R.id.f_layout_back).setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null check runs at click time, so with no navigation listener the back area
                // does nothing.
                if(mNavigationClickListener !=null){
                    mNavigationClickListener.onNavigationClick(view);
                }
            }
        });

        mTVRight = findViewById(R.id.tv_right);
        mTVRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener!=null){
                    mListener.onClick(v);
                }
            }
        });



    }

    public void setTitle(String title){
        // A null title leaves the existing text untouched.
        if(title!=null){
            ((TextView) findViewById(R.id.tv_title_bar_title)).setText(title);
        }
    }
    public void setItemText(String itemText){
        // The item becomes visible only once non-null text is given; null leaves both visibility
        // and text as they were.
        if(itemText!=null){
            mTVRight.setVisibility(VISIBLE);
            mTVRight.setText(itemText);
        }
    }
    public void setItemImg(int res){}

    public void setItemEnable(boolean isEnabled){
        // A disabled TextView delivers no click, so mListener is not called while the item is
        // disabled.
        mTVRight.setEnabled(isEnabled);
    }
    public boolean isItemEnabled(){
        return mTVRight.isEnabled();
    }

    public void setProgress(boolean isProgressing){
        // The progress view and the right item are shown one at a time; false makes the item
        // visible even if no text was ever set.
        if(isProgressing){
            mProgress.setVisibility(VISIBLE);
            mTVRight.setVisibility(GONE);
        }else{
            mProgress.setVisibility(GONE);
            mTVRight.setVisibility(VISIBLE);
        }
    }

    public void disableBottomLine(){
        mViewBottomLine.setVisibility(GONE);
    }
    public void disableBg(){
        findViewById(R.id.title_root).setBackgroundColor(Color.TRANSPARENT);
    }
    public void setOnItemClickListener(OnMenuItemClickPwListener listener){
        mListener=listener;
    }
    public void setOnMenuImgClickPwListener(OnMenuImgClickPwListener listener){
        mImgListener=listener;
    }
    public void setOnNavigationBtnClickListener(OnNavigationBtnClickListener listener){
        mNavigationClickListener = listener;
    }


    /**
     * Needs non-null layout params, so call it after the bar has a parent. Example: a height of
     * 168 px with a 72 px status bar becomes 240 px with 72 px of top padding; setFit(false) then
     * returns to 168 px and no padding.
     */
    public void setFit(boolean isFit){
        int statusBarHeight = DifWindowUtils.getStatusBarHeight(getContext().getApplicationContext());
        ViewGroup.LayoutParams lp = getLayoutParams();
        if(isFit){
            // Zero top padding is the only marker that fit is off, so repeated setFit(true) calls
            // do not stack the extra height.
            if(getPaddingTop()==0){
                mOriginHeight = lp.height;
                lp.height=lp.height+statusBarHeight;
                setLayoutParams(lp);


                // This call also sets the left, right and bottom padding to zero.
                setPadding(0,statusBarHeight,0,0);
            }
        }else{
            if(getPaddingTop()!=0){
                lp.height = mOriginHeight;
                setLayoutParams(lp);

                setPadding(0,0,0,0);
            }
        }

    }


    public interface OnNavigationBtnClickListener{
        void onNavigationClick(View view);
    }


    public interface OnMenuItemClickPwListener{
        void onClick(View view);
    }
    public interface OnMenuImgClickPwListener{
        void onClick(View view);
    }
}
