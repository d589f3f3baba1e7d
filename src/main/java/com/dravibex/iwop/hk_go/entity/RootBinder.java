/*
 * Renders root rows of the tree: the library inflates item_ctrl_root, wraps it via
 * provideViewHolder, then bindView shows the name of the node's RootCtrlCenterNode center.
 */
package com.dravibex.iwop.hk_go.entity;

import android.view.View;
import android.widget.TextView;

import com.dravibex.iwop.hk_go.R;

import tellh.com.recyclertreeview_lib.TreeNode;
import tellh.com.recyclertreeview_lib.TreeViewBinder;

public class RootBinder extends TreeViewBinder<RootBinder.ViewHolder> {

    @Override
    public ViewHolder provideViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }
    
    public class ViewHolder extends TreeViewBinder.ViewHolder {
        public TextView tvName;

        public ViewHolder(View rootView) {
            super(rootView);
            this.tvName = (TextView) rootView.findViewById(R.id.tv_title);
            
        }
    }

    @Override
    public void bindView(ViewHolder holder, int position, TreeNode node) {
        // Node content must be a RootCtrlCenterNode; any other content type throws
        // ClassCastException here.
        RootCtrlCenterNode treeNode = (RootCtrlCenterNode) node.getContent();
        holder.tvName.setText(treeNode.center.getName());
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_ctrl_root;
    }

    /**
     * Does nothing, so root rows show no selection highlight.
     */
    @Override
    public void setIsSelected(boolean b) {

    }
}
