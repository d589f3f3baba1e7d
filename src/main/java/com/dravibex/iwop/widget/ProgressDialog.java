/*
 * Builds a waiting dialog entirely in code: a white rounded card holding a spinner and a bold
 * title, with a message line that appears only once setMsg gives it text.
 */
package com.dravibex.iwop.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.generallibrary.utils.DifViewUtils;

/**
 * Small waiting dialog: a spinner beside a bold title and an optional message. A touch outside
 * does not close it; the back key does.
 */
public class ProgressDialog extends Dialog {
    private TextView mTvMsg;

    public ProgressDialog(Context context, String title) {
        super(context);
        // Must come before setContentView, because a window's features are fixed once its content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);

        // The same 20dp serves as the card's padding on every side and as the gap between the
        // spinner and the texts.
        int pad = DifViewUtils.dp2px(context, 20);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        // Keeps a short title from shrinking the card below 200dp.
        root.setMinimumWidth(DifViewUtils.dp2px(context, 200));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(DifViewUtils.dp2px(context, 6));
        root.setBackground(bg);

        ProgressBar progressBar = new ProgressBar(context);
        int size = DifViewUtils.dp2px(context, 36);
        // A fixed 36dp square keeps the spinner the same size whatever the height of the texts.
        root.addView(progressBar, new LinearLayout.LayoutParams(size, size));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad, 0, 0, 0);
        TextView tvTitle = new TextView(context);
        tvTitle.setText(title);
        tvTitle.setTextSize(16);
        tvTitle.setTextColor(Color.parseColor("#212121"));
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        texts.addView(tvTitle);
        mTvMsg = new TextView(context);
        mTvMsg.setTextSize(14);
        mTvMsg.setTextColor(Color.parseColor("#757575"));
        // GONE rather than INVISIBLE, so an unused message line takes no space and the title alone
        // sits centred beside the spinner.
        mTvMsg.setVisibility(View.GONE);
        texts.addView(mTvMsg);
        root.addView(texts);

        setContentView(root);
        // The rounded card is drawn by the root; the window itself stays clear.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * An empty or null message hides the message line.
     */
    public void setMsg(String msg) {
        mTvMsg.setText(msg);
        mTvMsg.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
    }
}
