package com.dravibex.iwop.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravibex.iwop.Portal;
import com.dravibex.iwop.R;
import com.dravibex.iwop.general.X5WebView;
import com.dravibex.iwop.hk_go.view.VideoBox;
import com.hikvision.sdk.VMSNetSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HikPlayActivityTest {

    /**
     * Kept so tests can drive the lifecycle (pause, resume, stop, destroy) after open(Intent) has
     * built the activity.
     */
    private ActivityController<HikPlayActivity> mController;
    private HikPlayActivity mHik;
    /**
     * The one video tile, taken as the first child of the f_layout_video frame.
     */
    private VideoBox mBox;

    @Before
    public void setUp() throws Exception {
        // Nulls the app's singletons, VMSNetSDK's instance among them, so each test logs in to the
        // video server from scratch.
        Portal.server();
    }

    @Test
    public void showHikVisionCommandOpensTheVideoScreenLoggedIn() throws Exception {
        Intent in = new Intent().putExtra("url", "http://portal.example/").putExtra("appId", "a1");
        // PageActivity is built directly from this intent, without going through the login screen.
        PageActivity page = Robolectric.buildActivity(PageActivity.class, in).setup().get();
        WebView web = (WebView) ((X5WebView) page.findViewById(R.id.forum_context)).getView();
        // "command" is the name under which the page exposes its JavaScript bridge; the shadow
        // WebView hands the object over without running any script.
        Object command = Shadows.shadowOf(web).getJavascriptInterface("command");
        Method post = command.getClass().getMethod("postMessage", String.class);
        // setAccessible lets the reflective call work even when the bridge object's class is not
        // public.
        post.setAccessible(true);
        // The same address, port, user and password that open(String) passes, so this path should
        // reach the same logged-in tree.
        post.invoke(command, "{\"callbackId\":\"c1\",\"command\":\"showHikVision\",\"params\":{\"address\":"
                + "\"127.0.0.1\",\"port\":4430,\"username\":\"admin\",\"password\":\"hik-pass-1\"}}");
        // Runs the work the bridge posted, so the answer script and the started activity exist
        // before they are checked.
        ShadowLooper.idleMainLooper();

        // The bridge answers callback c1 with success and null data.
        assertEquals("window.iwop&&window.iwop.triggerSuccess(\"c1\", null)",
                Shadows.shadowOf(web).getLastEvaluatedJavascript());
        // open(Intent) first asserts that the started screen is HikPlayActivity; a tree with one
        // root row then shows the login went through.
        open(Shadows.shadowOf(page).getNextStartedActivity());
        assertEquals(1, tree().getChildCount());
        assertTrue(row("监控中心").isShown());
    }

    @Test
    public void wrongPasswordShowsTheLoginFailure() throws Exception {
        open("wrong");
        // A failed login leaves the tree empty, so no region can be tapped.
        assertEquals("登录监控服务器失败,请检查地址和账号", ShadowToast.getTextOfLatestToast());
        assertEquals(0, tree().getChildCount());
    }

    @Test
    public void regionsOpenIntoCamerasOnceWithOfflineCamerasDimmed() throws Exception {
        open("hik-pass-1");
        tap("监控中心");
        tap("东区");
        // Online cameras are drawn at full alpha, offline ones at 0.5.
        assertEquals(1f, title("东门").getAlpha(), 0f);
        assertEquals(0.5f, title("东区停车场").getAlpha(), 0f);
        assertTrue(row("东区仓库").isShown());

        tap("东区"); // loaded already: closes and opens without asking again
        // With 东区 closed, 3 rows remain; reopening adds its 3 cameras (东门, 东区停车场, 东区仓库), giving 6.
        assertEquals(3, tree().getChildCount());
        tap("东区");
        assertEquals(6, tree().getChildCount());
    }

    @Test
    public void addThenAPickedCameraPlaysWithItsName() throws Exception {
        open("hik-pass-1");
        // On an empty tile the add button only prompts the user to pick a camera from the list
        // below.
        mBox.findViewById(R.id.iv_add_cam).performClick();
        assertEquals("请在下方列表中选择监控点", ShadowToast.getTextOfLatestToast());
        play("东门");
        assertEquals("东门", camName());
    }

    @Test
    public void anOfflineCameraEndsInRetryAndRetryPlaysAgain() throws Exception {
        open("hik-pass-1");
        tap("监控中心");
        tap("东区");
        tap("东区停车场");
        // The offline camera's play ends with the retry icon showing and an empty name label.
        waitUntilLoaded();
        assertEquals(View.VISIBLE, mBox.findViewById(R.id.iv_play_cam).getVisibility());
        assertEquals("", camName());

        // The camera comes back online at the server; retry plays it.
        Field online = mBox.getCameraNode().getClass().getDeclaredField("isOnline");
        online.setAccessible(true);
        online.setInt(mBox.getCameraNode(), 1);
        mBox.findViewById(R.id.iv_play_cam).performClick();
        waitUntilLoaded();
        assertPlaying();
        assertEquals("东区停车场", camName());
    }

    @Test
    public void tappingTheTileSelectsIt() throws Exception {
        open("hik-pass-1");
        tapSurface();
        // Idling past the double-tap timeout lets the single tap be confirmed as such instead of
        // waiting for a second one.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 10, TimeUnit.MILLISECONDS);
        assertTrue(mBox.isSelected());
    }

    @Test
    public void pinchZoomsTheLiveViewAndDoubleTapReturns() throws Exception {
        open("hik-pass-1");
        play("东门");
        View sv = mBox.getSurfaceView();
        long t = SystemClock.uptimeMillis();
        // Finger 0 stays down from here to the final ACTION_UP.
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The pointer index shifted into the action marks finger 1 as the one going down; the
        // fingers start 200 px apart on each axis.
        touch(sv, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300);
        // Finger 0 moves to (70, 70) and finger 1 to (330, 330): the gap grows from 200 to 260 px
        // per axis, a spreading pinch.
        touch(sv, t, MotionEvent.ACTION_MOVE, 70, 330);
        touch(sv, t, MotionEvent.ACTION_MOVE, 40, 360);
        // Finger 1 lifts at (40, 360) with a gap of 320 px per axis, leaving finger 0 to end the
        // gesture.
        touch(sv, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 40, 360);
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 40, 40, 0));
        assertTrue(mBox.isZoomed());
        // Also asks the SDK directly, expecting it to accept a zoom on window 0.
        assertTrue(VMSNetSDK.getInstance().zoom(0, true, null, null));

        // A one-second pause keeps the following taps from being paired with the pinch's release
        // as a double tap.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tapSurface();
        // The two taps are 100 ms apart, inside the double-tap timeout, so together they form the
        // double tap that undoes the zoom.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        tapSurface();
        assertFalse(mBox.isZoomed());
    }

    @Test
    public void sharpnessChoiceReplaysTheTileAtTheNewLevel() throws Exception {
        open("hik-pass-1");
        play("东门");
        TextView level = (TextView) mHik.findViewById(R.id.tv_sharpness);
        // The tile starts at 标清.
        assertEquals("标清", level.getText().toString());
        level.performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) mHik.getSupportFragmentManager().findFragmentByTag("sharpness");
        // Picking rb_sd_0 in the dialog found by its "sharpness" tag should close it, relabel the
        // level as 高清 and set mSdLevel to 1.
        dialog.getDialog().findViewById(R.id.rb_sd_0).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(mHik.getSupportFragmentManager().findFragmentByTag("sharpness"));
        assertEquals("高清", level.getText().toString());
        assertEquals(1, mBox.getVideoConfig().mSdLevel);
        // The changed level makes the tile play again, so the test waits for that load to end.
        waitUntilLoaded();
        assertPlaying();
    }

    @Test
    public void returningToTheScreenResumesTheTileInSlotZero() throws Exception {
        open("hik-pass-1");
        play("东门");
        // Pausing and resuming the activity should replay the camera that was in slot zero.
        mController.pause().resume();
        waitUntilLoaded();
        assertPlaying();
        assertEquals("东门", mBox.getCameraNode().getName());
    }

    @Test
    public void leavingStopsTheLiveViewAndLogsOut() throws Exception {
        open("hik-pass-1");
        play("东门");
        mHik.onBackPressed();
        // Drives the remaining lifecycle by hand, since onBackPressed alone does not destroy a
        // controller-built activity.
        mController.pause().stop().destroy();
        // After the screen is gone the test expects the SDK to report nothing live on window 0 and
        // no session to log out of.
        assertFalse(VMSNetSDK.getInstance().stopLiveOpt(0));
        assertFalse(VMSNetSDK.getInstance().logout());
    }

    @Test
    public void eachRetryAndLeavingEndTheThreadOfThePlayBefore() throws Exception {
        // Snapshots play threads left by earlier tests so only this test's threads are counted.
        Set<Thread> before = playThreads();
        open("hik-pass-1");
        tap("监控中心");
        tap("东区");
        tap("东区停车场");
        waitUntilLoaded();
        // Three retries of the offline camera; afterwards exactly one play thread may remain, so
        // each retry must have ended the one before.
        for (int i = 0; i < 3; i++) {
            mBox.findViewById(R.id.iv_play_cam).performClick();
            waitUntilLoaded();
        }
        awaitPlayThreads(before, 1);
        mController.pause().stop().destroy();
        // Destroying the screen ends the last play thread too.
        awaitPlayThreads(before, 0);
    }

    // ---- helpers

    /** Live threads started by VideoBox.play. */
    private static Set<Thread> playThreads() {
        // A set, so a thread with several VideoBox frames on its stack is counted once.
        Set<Thread> threads = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                // A frame from any nested or anonymous class of VideoBox marks the thread; the
                // test thread is left out because it may be running VideoBox code itself.
                if (frame.getClassName().startsWith(VideoBox.class.getName() + "$") && e.getKey() != Thread.currentThread()) {
                    threads.add(e.getKey());
                }
            }
        }
        return threads;
    }

    private static void awaitPlayThreads(final Set<Thread> before, final int count) throws Exception {
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Removing the snapshot leaves the threads started since; the wait ends only when
                // their number is exactly count.
                Set<Thread> started = playThreads();
                started.removeAll(before);
                return started.size() == count;
            }
        });
    }

    private void open(String password) throws Exception {
        // A plain activity gives actionStart a context, and its shadow records the intent that
        // actionStart starts.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        HikPlayActivity.actionStart(from, "127.0.0.1", 4430, "admin", password, "0");
        open(Shadows.shadowOf(from).getNextStartedActivity());
    }

    private void open(Intent intent) {
        // Guards that the intent opens HikPlayActivity before the activity is built from it.
        assertEquals(HikPlayActivity.class.getName(), intent.getComponent().getClassName());
        mController = Robolectric.buildActivity(HikPlayActivity.class, intent).setup();
        mHik = mController.get();
        mBox = (VideoBox) ((FrameLayout) mHik.findViewById(R.id.f_layout_video)).getChildAt(0);
        // Runs work posted during setup, so tests can check toasts and the tree as soon as open
        // returns.
        ShadowLooper.idleMainLooper();
    }

    private RecyclerView tree() {
        RecyclerView rv = (RecyclerView) mHik.findViewById(R.id.rv_res_tree);
        // Robolectric lays nothing out on its own; measuring and laying out at 480 by 800 px makes
        // the RecyclerView bind its rows, and getChildCount then counts only rows that fit in
        // those 800 px.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    private View row(String name) {
        RecyclerView rv = tree();
        // Returns the first bound row whose tv_title text matches; a row scrolled out of the 800
        // px is not found and fails the test.
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (name.equals(((TextView) rv.getChildAt(i).findViewById(R.id.tv_title)).getText().toString())) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private TextView title(String name) {
        return (TextView) row(name).findViewById(R.id.tv_title);
    }

    private void tap(String name) {
        row(name).performClick();
        // Runs the work the click posted, such as loading and inserting a region's children.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only reaches cameras under 东区, opened from the 监控中心 root.
     */
    private void play(String camera) throws Exception {
        tap("监控中心");
        tap("东区");
        tap(camera);
        waitUntilLoaded();
        assertPlaying();
    }

    private void waitUntilLoaded() throws Exception {
        // Runs the click's posted work first so a load that has just begun shows the progress view
        // before the poll looks for it hidden.
        ShadowLooper.idleMainLooper();
        Portal.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mBox.findViewById(R.id.prg_video).getVisibility() != View.VISIBLE;
            }
        });
    }

    private void assertPlaying() {
        // A playing tile shows none of its three overlays: add, retry and progress.
        assertEquals(View.GONE, mBox.findViewById(R.id.iv_add_cam).getVisibility());
        assertEquals(View.GONE, mBox.findViewById(R.id.iv_play_cam).getVisibility());
        assertEquals(View.GONE, mBox.findViewById(R.id.prg_video).getVisibility());
    }

    private String camName() {
        // The tile's last child is its camera name label.
        return ((TextView) mBox.getChildAt(mBox.getChildCount() - 1)).getText().toString();
    }

    private void tapSurface() {
        View sv = mBox.getSurfaceView();
        // A 20 ms press and release at (50, 50), short enough to count as a tap.
        long t = SystemClock.uptimeMillis();
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        sv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    /** A two-finger event: finger 0 at (a, a), finger 1 at (b, b). */
    private void touch(View v, long down, int action, float a, float b) {
        // Pointer ids 0 and 1 match the pointer index used in the POINTER_DOWN and POINTER_UP
        // actions.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = i == 0 ? a : b;
            coords[i].y = i == 0 ? a : b;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Two pointers, no meta or button state, precision 1 on both axes, device, edge flags,
        // source and flags all 0; every event is stamped 10 ms after down.
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
