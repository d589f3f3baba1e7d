package com.dravibex.iwop.hk_go.entity;

import com.hikvision.sdk.net.bean.SubResourceNodeBean;
import com.dravibex.iwop.hk_go.R;

import tellh.com.recyclertreeview_lib.LayoutItemType;

/**
 * Content of a root row of the resource tree: a control centre of the video server, shown by
 * RootBinder.
 */
public class RootCtrlCenterNode implements LayoutItemType {
    public final SubResourceNodeBean center;

    public RootCtrlCenterNode(SubResourceNodeBean center) {
        this.center = center;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_ctrl_root;
    }
}
