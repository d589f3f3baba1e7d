/*
 * Switches a container between a centered progress spinner, an error panel and hidden, according
 * to numeric page-state codes. The constructor builds a full-size FrameLayout holding a 120-pixel
 * spinner. setUp must run before setPageState, because it attaches that layer to the root view and
 * lifts the overlay views to the root's elevation. setPageState then shows the spinner for
 * loading, hides the root for content, and for every other code creates or reuses an error view,
 * fills its text and applies the stored click listeners.
 */
package com.dravibex.iwop.widget;

import android.content.Context;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravibex.iwop.R;

public class PageProgressManager {
    private View mViewError,mViewDetail;
    private Context mContext;
    private ViewGroup mRootView;
    /**
     * Built once in the constructor and added to the root by setUp. A second setUp call would add
     * a view that already has a parent, which ViewGroup rejects.
     */
    private final FrameLayout mViewPrg;
    /**
     * Zero means no custom color, so the error view keeps its layout's background.
     */
    private int mBgColor;



    private View[] mViewsOverlay;
    private String mPageSign;

    public final static  int  PAGE_STATE_LOADING=10,
            PAGE_STATE_SHOW_CONTENT=14,
            PAGE_STATE_NET_ERROR=21,
            PAGE_STATE_NO_DATA=22,
            PAGE_STATE_JSON_ERROR=23,
            PAGE_STATE_NEED_LOGIN=24,
            PAGE_STATE_SESSION_FAILURE=25,
            PAGE_STATE_INVALIDATE_APP_ID=26 ,
            PAGE_STATE_INVALIDATE_URL=27;
    /**
     * -1 until the first setPageState call; it matches none of the constants.
     */
    private int mPageState = -1;
    private View.OnClickListener mViewMoreClickListener;

    private PageProgressManager(Context context, View rootView, View... viewsOverlay) {
        this.mContext = context;
        this.mViewsOverlay = viewsOverlay;
        this.mRootView = (ViewGroup) rootView;
        mViewPrg = new FrameLayout(mRootView.getContext());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mViewPrg.setLayoutParams(lp);

        ProgressBar progressBar = new ProgressBar(mRootView.getContext());
        // 120 by 120 raw pixels, not dp, centered in the layer.
        FrameLayout.LayoutParams lpPrg = new FrameLayout.LayoutParams(120, 120);
        lpPrg.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(lpPrg);
        mViewPrg.addView(progressBar);
    }

    /**
     * @param viewsOverlay 这些 View 的 translationZ 会设为与 rootView 相同
     */
    public static PageProgressManager create(Context context, View rootView, View... viewsOverlay) {
        return new PageProgressManager(context, rootView,viewsOverlay);
    }

    public static PageProgressManager create(Context context, View rootView) {
        // The varargs array arrives empty rather than null, so setUp's elevation loop does
        // nothing.
        return new PageProgressManager(context, rootView);
    }
    public  PageProgressManager setUp(String pageSign){
        return setUp(pageSign,null);
    }

    /**
     * @param viewDetail 其他额外的View，显示内容时显示，出错时隐藏
     */
    public  PageProgressManager setUp(String pageSign,View viewDetail){
        mPageSign=pageSign;
        mViewDetail=viewDetail;
        // Must run before any setPageState call, because the loading and error branches rely on
        // the spinner layer being in the root.
        mRootView.addView(mViewPrg);
        if (mViewsOverlay != null && mViewsOverlay.length > 0) {
            for (View view : mViewsOverlay) {
                // Copying the root's translationZ keeps these views at the same elevation as the
                // root, which holds the spinner and error layers.
                view.setTranslationZ(mRootView.getTranslationZ());
            }
        }
        return this;
    }
    public  PageProgressManager bgColor(int color){
        mBgColor=color;
        return this;
    }

    public int getPageState() {
        return mPageState;
    }

    public void setPageState(int pageState) {
        // Stored first, so getPageState reports the new code even for codes that have no dedicated
        // branch.
        mPageState = pageState;
        switch (pageState) {
            case PAGE_STATE_LOADING:
                // 1. mViewError hide;
                // 2. mViewPrg show;
                setRootShow(true);
                if (mViewError != null) {
                    TransitionManager.beginDelayedTransition((ViewGroup) mViewError.getParent());
                    mViewError.setVisibility(View.GONE);
                }
                // beginDelayedTransition animates the visibility change on the next layout pass
                // instead of snapping it.
                TransitionManager.beginDelayedTransition(mRootView);
                mViewPrg.setVisibility(View.VISIBLE);
                break;
            case PAGE_STATE_SHOW_CONTENT:
                // Hiding the root hides the spinner and the error panel together, leaving the
                // page's own views visible. mViewDetail, if given, is revealed.
                setRootShow(false);
                if(mViewDetail!=null){
                    mViewDetail.setVisibility(View.VISIBLE);
                }
                break;

            // Every other code, including the JSON, app-id and URL codes, shows the error panel.
            default:
                // If the root holds no view with the error id, the cached view is inflated on
                // first use, colored if mBgColor is set, given that id and added to the root.
                // Otherwise the existing one is picked up.
                if(mRootView.findViewById(R.id.view_page_state_error)==null){
                    if(mViewError==null){
                        mViewError = LayoutInflater.from(mViewPrg.getContext()).inflate(R.layout.layout_network_interruption, mRootView, false);
                     if(mBgColor!=0)
                        mViewError.setBackgroundColor(mBgColor);
                    mViewError.setId(R.id.view_page_state_error);
                    }
                    mRootView.addView(mViewError);
                }else{
                    if(mViewError==null)
                        mViewError=  mRootView.findViewById(R.id.view_page_state_error);
                }

                if(mViewDetail!=null){
                    mViewDetail.setVisibility(View.GONE);
                }
                setRootShow(true);

                // The view-more button is hidden on every error. Only the no-data case shows it
                // again, and only when a listener is set.
                View  tvViewMore=mViewError.findViewById(R.id.tv_walk_around);
                tvViewMore.setVisibility(View.GONE);
                tvViewMore.setOnClickListener(mViewMoreClickListener);
                TransitionManager.beginDelayedTransition((ViewGroup) mRootView.getParent());
                mViewPrg.setVisibility(View.GONE);
                mViewError.setVisibility(View.VISIBLE);
                mViewError.setOnClickListener(mErrorClickListener);
                String errorInfo;
                switch (pageState) {
                    case PAGE_STATE_NET_ERROR:
                        errorInfo = mContext.getString(R.string.page_prg_net_error);
                        break;
                    case PAGE_STATE_NO_DATA:
                        // The page sign given to setUp is appended to the empty-content text.
                        errorInfo = mContext.getString(R.string.page_prg_empty_content)+mPageSign;
                        if(mViewMoreClickListener!=null){
                            tvViewMore.setVisibility(View.VISIBLE);
                        }
                        break;
                    case PAGE_STATE_NEED_LOGIN:
                        errorInfo = mContext.getString(R.string.page_prg_need_login);
                        break;
                    case PAGE_STATE_SESSION_FAILURE:
                        errorInfo = mContext.getString(R.string.page_prg_session_failed);
                        break;

                    // Codes without their own message show the panel with empty text.
                    default:
                        errorInfo = "";
                        break;
                }
                TextView tvInfo = mViewError.findViewById(R.id.tv_error_text);
                tvInfo.setText(errorInfo);
                break;
        }
    }

    /**
     * Visibility is set only when it differs from the requested state.
     */
    private void setRootShow(boolean isShow) {
        if (isShow) {
            if (mRootView.getVisibility() != View.VISIBLE) {
                mRootView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mRootView.getVisibility() == View.VISIBLE) {
                mRootView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applied to the whole error view each time that view is shown, and at once by
     * setErrorClickListener if the view exists.
     */
    private View.OnClickListener mErrorClickListener;
    /**
     * Clears the stored listener, and the button's if the error view has been created.
     */
    public  void  removeViewMoreClickListener(){
        if(mViewError!=null){
            if(mViewError.findViewById(R.id.tv_walk_around)!=null){
                mViewError.findViewById(R.id.tv_walk_around).setOnClickListener(null);
            }
        }
        mViewMoreClickListener=null;
    }
    /**
     * Stored for error views shown later, and applied now if the error view and its button already
     * exist.
     */
    public void setViewMoreBtnClickListener(View.OnClickListener listener){
        mViewMoreClickListener=listener;
        if(mViewError!=null){
            View tv=mViewError.findViewById(R.id.tv_walk_around);
            if(tv!=null){
                tv.setOnClickListener(listener);
            }
        }
    }
    public void setErrorClickListener(View.OnClickListener errorClickListener) {
        this.mErrorClickListener = errorClickListener;
        if(mViewError!=null){
            mViewError.setOnClickListener(errorClickListener);
        }
    }

}
