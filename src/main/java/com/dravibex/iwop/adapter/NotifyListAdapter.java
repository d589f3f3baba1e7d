/*
 * Lists notifications whose rows each hold a variable number of article entries. getItemViewType
 * encodes an item's article count as count plus 10, and onCreateViewHolder decodes it to append
 * that many article views to the inflated notify layout. onBindViewHolder walks the row's
 * children, fills title and content from the article at the same index, and attaches a click that
 * reports the row position and that index to the optional OnItemClickListener.
 */
package com.dravibex.iwop.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravibex.iwop.R;
import com.dravibex.iwop.models.NotifyBean;

import java.util.List;

public class NotifyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    private List<NotifyBean> mList;
    private OnItemClickListener mOnItemClickListener;

    public NotifyListAdapter(Context context, List<NotifyBean> list) {
        this.mContext = context;
        this.mList = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View viewNotify = LayoutInflater.from(mContext).inflate(R.layout.item_notify, parent, false);
        ArticleHolder holder = new ArticleHolder(viewNotify);
        // The view type carries the article count, e.g. three articles give type 13 and three
        // appended article views; types 0 and 10 append none.
        if ((viewType - 10) > 0) {
            for (int i = 0; i < viewType - 10; i++) {
                View viewArticle = LayoutInflater.from(mContext).inflate(R.layout.item_notify_article, ((ViewGroup) viewNotify), false);
                ((ViewGroup) viewNotify).addView(viewArticle);
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ArticleHolder) {
            // Child index j is used both as the view to fill and as the article index, so children
            // of the inflated layout and appended article views share one numbering.
            int childCount = ((ViewGroup) holder.itemView).getChildCount();
            for (int j = 0; j < childCount; j++) {
                if (mList.get(position).mArticles.size() >= (j - 1)) {
                    View v = ((ViewGroup) holder.itemView).getChildAt(j);
                    TextView tvTitle = (TextView) v.findViewById(R.id.tv_title);
                    tvTitle.setText(mList.get(position).mArticles.get(j).mTitle);
                    TextView tvAlert = (TextView) v.findViewById(R.id.tv_alert);
                    tvAlert.setText(mList.get(position).mArticles.get(j).mContent);
                    // The adapter position at bind time is captured in the listener, together with
                    // the child index as the article index.
                    setItemClick(v, holder.getAdapterPosition(), j);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        NotifyBean notifyBean = mList.get(position);
        if (notifyBean != null && notifyBean.mArticles != null) {
            // The offset of 10 keeps rows with a null article list (type 0) apart from rows with
            // an empty list (type 10).
            return notifyBean.mArticles.size() + 10;
        }else {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than failing.
        return mList == null ? 0 : mList.size();
    }

    private void setItemClick(View v, final int position, final int index) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it can be set or replaced after rows are
                // bound.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, position, index);
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        /**
         * articleIndex is the article's child index within the row.
         */
        void onItemClick(View view, int position, int articleIndex);
    }

    /**
     * Plain holder; child views are found by index in onBindViewHolder instead of being cached
     * here.
     */
    private class ArticleHolder extends RecyclerView.ViewHolder {

        public ArticleHolder(View itemView) {
            super(itemView);
        }
    }
}
