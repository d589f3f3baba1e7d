// Stand-in for the Hikvision VMS SDK's CustomRect: a plain rectangle used by the zoom calls.
package com.hikvision.sdk.net.bean;

/** A rectangle in surface pixels (left, top, right, bottom). */
public class CustomRect {
    private float mLeft;
    private float mTop;
    private float mRight;
    private float mBottom;

    /** Sets all four sides. */
    public void setValue(float left, float top, float right, float bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    public float getLeft() {
        return mLeft;
    }

    public float getTop() {
        return mTop;
    }

    public float getRight() {
        return mRight;
    }

    public float getBottom() {
        return mBottom;
    }
}
