// Stand-in for the general library's BaseRecyclerViewAdapter: a RecyclerView adapter over a list.
package com.generallibrary.adapter.base_recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

/**
 * Subclasses make the holder in getItemHolder; the adapter binds each row by handing the holder
 * its item. The list is the caller's: change it and call notifyDataSetChanged.
 */
public abstract class BaseRecyclerViewAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {
    protected Context mContext;
    protected List<T> mData;
    private OnItemClickDifListener mItemClickListener;

    public BaseRecyclerViewAdapter(Context context, List<T> data) {
        mContext = context;
        mData = data;
    }

    /**
     * Set it before the rows are made: each holder takes the listener when it is created.
     */
    public void setOnItemClickListener(OnItemClickDifListener listener) {
        mItemClickListener = listener;
    }

    public abstract BaseViewHolder getItemHolder(Context context, OnItemClickDifListener itemClickListener,
                                                 ViewGroup parent);

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return getItemHolder(mContext, mItemClickListener, parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.setData(mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
