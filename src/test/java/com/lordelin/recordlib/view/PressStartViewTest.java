/*
 * Checks PressStartView's press-to-record control under Robolectric. Touches go to its
 * main_press_control child, and the listener records each callback as a string in mCalls. A hold
 * longer than the long-press timeout starts recording, vertical moves relative to the down point
 * zoom, and release or the max time stops it; a tap calls nothing. Progress is read by drawing
 * main_progress_bar onto a shadow canvas and taking the second arc's sweep, while idle advances
 * both the looper clock and the real clock.
 */
package com.lordelin.recordlib.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.dravibex.iwop.Portal;
import com.lordelin.recordlib.R;
import com.lordelin.recordlib.RecordButtonInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * LEGACY graphics keep ShadowCanvas's record of drawn arcs, which ringSweep reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PressStartViewTest {
    /**
     * Read once from the platform configuration; presses released sooner than this count as taps.
     */
    private static final long LONG_PRESS = ViewConfiguration.getLongPressTimeout();
    private final List<String> mCalls = new ArrayList<>();
    private PressStartView mView;

    @Before
    public void setUp() throws Exception {
        Portal.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mView = new PressStartView(activity);
        activity.setContentView(mView);
        // 10 s, so the first test's hold never reaches it; the second test lowers it to 1 s.
        mView.setMaxTime(10000);
        mView.setOnRecordButtonListener(new RecordButtonInterface() {
            @Override public void btn_StartRecord() { mCalls.add("start"); }
            @Override public void btn_StopRecord() { mCalls.add("stop"); }
            @Override public void btn_Zoom(boolean isZoom) { mCalls.add("zoom:" + isZoom); }
        });
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x stays at 40; only y varies, and zoom is judged by y against the down point.
        mView.findViewById(R.id.main_press_control)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, action, 40, y, 0));
    }

    /** Lets ms pass on the looper's clock and on the wall clock that the ring reads. */
    private void idle(long ms) throws InterruptedException {
        // Steps of 50 ms; for example, idle(500) runs 10 steps, each sleeping and advancing the
        // looper by 50 ms, so timers and wall-clock reads agree.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Sweep of the ring's progress arc, 0 when only the background circle is drawn. */
    private float ringSweep() {
        Canvas canvas = new Canvas();
        mView.findViewById(R.id.main_progress_bar).draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        // Arc 0 is the background circle; arc 1, when drawn, is the progress.
        return shadow.getArcPaintHistoryCount() < 2 ? 0 : shadow.getDrawnArc(1).sweepAngle;
    }

    @Test
    public void holdStartsAndCountsUpSlidingZoomsFromWhereTheFingerWentDownAndReleaseStops() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 100);
        // 300 ms past the long-press timeout, recording has started.
        idle(LONG_PRESS + 300);
        assertEquals(Arrays.asList("start"), mCalls);
        float early = ringSweep();
        idle(500);
        // The sweep grows with elapsed time.
        assertTrue(early > 0 && ringSweep() > early);

        touch(MotionEvent.ACTION_MOVE, 80); // 20 px above where the finger went down, then below it
        touch(MotionEvent.ACTION_MOVE, 120);
        touch(MotionEvent.ACTION_UP, 120);
        assertEquals(Arrays.asList("start", "zoom:true", "zoom:false", "stop"), mCalls);
        // After the stop, the ring is drawn with no progress arc.
        assertEquals(0f, ringSweep(), 0f);
    }

    @Test
    public void aTapNeverStartsOrStopsAndAHoldEndsAtTheMaxTimeOnce() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_UP, 100);
        // Idling past the timeout after the release shows that nothing fires late.
        idle(LONG_PRESS + 500);
        assertEquals(Arrays.asList(), mCalls);

        mView.setMaxTime(1000);
        touch(MotionEvent.ACTION_DOWN, 100);
        // Held 1.5 s past the timeout, beyond the 1 s max, so recording stops by itself; the later
        // release adds no second stop.
        idle(LONG_PRESS + 1500);
        touch(MotionEvent.ACTION_UP, 100);
        assertEquals(Arrays.asList("start", "stop"), mCalls);
        assertEquals(0f, ringSweep(), 0f);
    }
}
