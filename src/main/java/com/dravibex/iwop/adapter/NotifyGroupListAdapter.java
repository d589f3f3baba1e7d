/*
 * Shows notification groups in a RecyclerView through the library BaseRecyclerViewAdapter.
 * getItemHolder inflates one group row per item, and the holder's refreshView fills it from the
 * bound NotifyGroupBean in mData. Each row shows the group name, the first pinyin letter of that
 * name as a text icon, the formatted last time, the last title and an unread dot.
 */
package com.dravibex.iwop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.generallibrary.adapter.base_recycler.BaseRecyclerViewAdapter;
import com.generallibrary.adapter.base_recycler.BaseViewHolder;
import com.generallibrary.adapter.base_recycler.OnItemClickDifListener;
import com.dravibex.iwop.R;
import com.dravibex.iwop.models.NotifyGroupBean;
import com.dravibex.iwop.utils.DateUtils;
import com.dravibex.iwop.utils.PinyinUtils;

import java.util.List;

public class NotifyGroupListAdapter extends BaseRecyclerViewAdapter<NotifyGroupBean> {


    public NotifyGroupListAdapter(Context mContext, List<NotifyGroupBean> data) {
        super(mContext, data);
    }

    @Override
    public BaseViewHolder getItemHolder(Context context, OnItemClickDifListener itemClickListener,
                                        ViewGroup parent) {
        View contentView = LayoutInflater.from(context)
                .inflate(R.layout.item_notify_group, parent, false);
        return new NotifyGroupViewHolder(context, itemClickListener, contentView);
    }

    /**
     * Finds all row views once in the constructor and rewrites them on every refreshView, so a
     * recycled row takes no values from its previous group.
     */
    private class NotifyGroupViewHolder extends BaseViewHolder<NotifyGroupBean> {
        private final TextView tvName;
        private final ImageView mIvIcon;
        private final TextView mTvTime;
        private final TextView mTvLastTitle;
        private final View mViewDot;
        private TextView mTvIcon;
        public NotifyGroupViewHolder(Context context, OnItemClickDifListener itemClickListener, View itemView) {
            super(context, itemClickListener, itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_group_name);
            mIvIcon = (ImageView) itemView.findViewById(R.id.iv_group_icon);
            mTvTime = (TextView) itemView.findViewById(R.id.tv_time);
            mTvLastTitle = (TextView) itemView.findViewById(R.id.tv_last_title);
            mTvIcon = (TextView) itemView.findViewById(R.id.tv_ic_char);
            mViewDot = itemView.findViewById(R.id.view_notify_dot);
        }

        @Override
        public void refreshView() {
            tvName.setText(mData.mGroupName);
            // The text icon is built from the group name, so a group's icon letter changes
            // whenever its name does.
            String p = PinyinUtils.getPingYinFirstLetter(mData.mGroupName);
            mTvIcon.setText(p);
            mTvTime.setText(DateUtils.getTimeFormatText(mData.mLastTime));
            mTvLastTitle.setText(mData.mLastTitle);
            // Both branches set visibility because recycled rows keep the dot state of the group
            // they showed before.
            if (mData.mUnreadCount > 0) {
                mViewDot.setVisibility(View.VISIBLE);
            }else {
                mViewDot.setVisibility(View.GONE);
            }
        }
    }
}
