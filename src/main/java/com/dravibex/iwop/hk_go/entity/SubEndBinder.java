/*
 * Renders leaf rows backed by a SubResNode, showing the bean's name and dimming offline entries.
 * bindView stores the bound item view in mItemView, which setIsSelected then tints, so selection
 * requires an earlier bindView call.
 */
package com.dravibex.iwop.hk_go.entity;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravibex.iwop.hk_go.R;

import tellh.com.recyclertreeview_lib.TreeNode;
import tellh.com.recyclertreeview_lib.TreeViewBinder;

public class SubEndBinder extends TreeViewBinder<SubEndBinder.ViewHolder> {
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
            this.ivIc = (ImageView) rootView.findViewById(R.id.iv_cam);
        }
    }

    @Override
    public void bindView(ViewHolder holder, int position, TreeNode node) {
        SubResNode treeNode = (SubResNode) node.getContent();
        holder.tvName.setText(treeNode.getBean().getName());
        // Any isOnline value other than 1, such as 0, counts as offline and halves the opacity of
        // both views.
        if(treeNode.getBean().getIsOnline() != 1){
            holder.tvName.setAlpha(0.5f);
            holder.ivIc.setAlpha(0.5f);
        }else{
            holder.ivIc.setAlpha(1.0f);
            holder.tvName.setAlpha(1.0f);
        }

        mItemView = holder.itemView;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_ctrl_sub_end;
    }

    @Override
    public void setIsSelected(boolean isSelected) {
        if(isSelected){
            // The eight-digit form is alpha then RGB, giving a mostly transparent dark tint.
            mItemView.setBackgroundColor(Color.parseColor("#13333333"));
        }else{
            mItemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }
}
