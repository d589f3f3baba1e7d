// Stand-in for the Hikvision VMS SDK's SubResourceNodeBean: one node (centre, region or camera) of the resource tree.
package com.hikvision.sdk.net.bean;

/**
 * A node of the video server's resource tree, as read from hik-resources.json.
 * nodeType is NODE_TYPE_CTRL_CENTER, NODE_TYPE_REGION or NODE_TYPE_CAMERA; ids are unique in the whole tree.
 */
public class SubResourceNodeBean {
    /** The root control centre (getRootCtrlCenter). */
    public static final int NODE_TYPE_CTRL_CENTER = 1;
    /** A region, holding regions and cameras. */
    public static final int NODE_TYPE_REGION = 2;
    /** A camera (a leaf); getSysCode() is what startLiveOpt takes. */
    public static final int NODE_TYPE_CAMERA = 3;

    private int id;
    private int parentId;
    private int nodeType;
    private String name;
    private String sysCode;
    private int isOnline;

    public SubResourceNodeBean(int id, int parentId, int nodeType, String name, String sysCode, int isOnline) {
        this.id = id;
        this.parentId = parentId;
        this.nodeType = nodeType;
        this.name = name;
        this.sysCode = sysCode;
        this.isOnline = isOnline;
    }

    /** Id of the node (pass it as parentId to getSubResourceList). */
    public int getId() {
        return id;
    }

    /** Id of the parent node, 0 for the root centre. */
    public int getParentId() {
        return parentId;
    }

    /** One of the NODE_TYPE_* constants (pass it as parentNodeType to getSubResourceList). */
    public int getNodeType() {
        return nodeType;
    }

    /** Display name. */
    public String getName() {
        return name;
    }

    /** System code of the node; the camera's key for startLiveOpt. */
    public String getSysCode() {
        return sysCode;
    }

    /** 1 when the camera is online, 0 when offline (always 1 for centres and regions). */
    public int getIsOnline() {
        return isOnline;
    }
}
