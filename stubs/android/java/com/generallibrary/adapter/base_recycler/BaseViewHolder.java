// Stand-in for the general library's BaseViewHolder: a RecyclerView holder that shows one item of data.
package com.generallibrary.adapter.base_recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The adapter puts the row's item in mData and then calls refreshView. A click on the row goes to
 * the listener with the row's adapter position.
 */
public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    protected Context mContext;
    protected T mData;

    public BaseViewHolder(Context context, final OnItemClickDifListener itemClickListener, View itemView) {
        super(itemView);
        mContext = context;
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        });
    }

    public abstract void refreshView();

    void setData(T data) {
        mData = data;
        refreshView();
    }
}
