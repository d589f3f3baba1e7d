package com.dravibex.iwop.hk_go.entity;

import com.hikvision.sdk.net.bean.SubResourceNodeBean;
import com.dravibex.iwop.hk_go.R;

import tellh.com.recyclertreeview_lib.LayoutItemType;

/**
 * Content of a row below a control centre: a region (SubResBinder) or a camera (SubEndBinder, the
 * tree's end rows).
 */
public class SubResNode implements LayoutItemType {
    private final SubResourceNodeBean mBean;

    public SubResNode(SubResourceNodeBean bean) {
        mBean = bean;
    }

    public SubResourceNodeBean getBean() {
        return mBean;
    }

    public boolean isCamera() {
        return mBean.getNodeType() == SubResourceNodeBean.NODE_TYPE_CAMERA;
    }

    @Override
    public int getLayoutId() {
        return isCamera() ? R.layout.item_ctrl_sub_end : R.layout.item_ctrl_sub;
    }
}
