/*
 * Renders SubResNode rows with the item_ctrl_sub layout, showing only the bean's name with no
 * online dimming. As in the leaf binder, bindView keeps the bound item view in mItemView and
 * setIsSelected tints that view, so setIsSelected needs a prior bindView call.
 */
package com.dravibex.iwop.hk_go.entity;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravibex.iwop.hk_go.R;

import tellh.com.recyclertreeview_lib.TreeNode;
import tellh.com.recyclertreeview_lib.TreeViewBinder;

public class SubResBinder extends TreeViewBinder<SubResBinder.ViewHolder> {
    /**
     * Holds only the most recently bound row's view, so selection changes affect that row alone.
     */
    private View mItemView;

    @Override
    public ViewHolder provideViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    public class ViewHolder extends TreeViewBinder.ViewHolder {
        public TextView tvName;
        public ImageView ivIc;

        public ViewHolder(View rootView) {
            super(rootView);
            this.tvName = (TextView) rootView.findViewById(R.id.tv_title);

            ivIc = (ImageView) rootView.findViewById(R.id.iv_cam);

        }
    }

    @Override
    public void bindView(ViewHolder holder, int position, TreeNode node) {
        SubResNode treeNode = (SubResNode) node.getContent();
        holder.tvName.setText(treeNode.getBean().getName());

        mItemView = holder.itemView;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_ctrl_sub;
    }

    @Override
    public void setIsSelected(boolean isSelected) {
        if(isSelected){
            // Alpha 0x0f here gives a lighter tint than the leaf binder's 0x13.
            mItemView.setBackgroundColor(Color.parseColor("#0f333333"));
        }else{
            mItemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
