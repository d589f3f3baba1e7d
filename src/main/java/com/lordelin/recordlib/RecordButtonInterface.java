package com.lordelin.recordlib;

/**
 * Listener of the press-to-record button: recording starts after a long press, stops on release or
 * when the time limit is reached, and a slide upward while pressed asks for zoom.
 */
public interface RecordButtonInterface {

    void btn_StartRecord();

    void btn_StopRecord();

    /**
     * Called on every move while pressed; isZoom is true while the finger is more than 10 px above
     * where it went down.
     */
    void btn_Zoom(boolean isZoom);
}
