package com.dravibex.iwop.widget.slide;

/**
 * Colours of the back-gesture curve (ARGB). A zero border colour means the curve has no border.
 */
public class SliderConfig {
    public int mColorBg;
    public int mColorBorder;
    public int mColorArrow;
}
