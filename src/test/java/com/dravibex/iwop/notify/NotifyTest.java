/*
 * Robolectric tests of the notification screens against the test portal server: the group list
 * reached from the main screen, a group's paged message list, and opening one message. setUp logs
 * in zhangsan through the login screen. The helpers open NotifyListActivity with a group number
 * and type, scroll a row into view before reading it, and drive SmartRefreshLayout's pull-up with
 * synthetic touch events. Server answers arrive through the main looper, so every step that calls
 * the server is followed by run(ms) before anything is asserted.
 */
package com.dravibex.iwop.notify;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dravibex.iwop.Portal;
import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.NoticeDetailsActivity;
import com.dravibex.iwop.activity.NotifyGroupActivity;
import com.dravibex.iwop.activity.NotifyListActivity;
import com.dravibex.iwop.activity.PageActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static com.dravibex.iwop.notify.Screens.app;
import static com.dravibex.iwop.notify.Screens.newMessage;
import static com.dravibex.iwop.notify.Screens.next;
import static com.dravibex.iwop.notify.Screens.open;
import static com.dravibex.iwop.notify.Screens.run;
import static com.dravibex.iwop.notify.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My → 通知: the groups, a group's messages, and opening a message. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    /**
     * The main screen reached by logging in; the first test opens the groups from its notify
     * entry.
     */
    private Activity mMain;

    @Before
    public void setUp() throws Exception {
        Portal.server();
        mMain = Screens.logIn("zhangsan", "Zs123456").get();
    }

    /**
     * RecyclerView lays out only the rows on screen, and findViewByPosition returns null for any
     * other row. This helper scrolls first, then runs the looper for 100 ms so the layout pass
     * happens before the row is fetched.
     */
    private static View row(Activity screen, int position) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        list.scrollToPosition(position);
        run(100);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static int dot(Activity screen, int position) throws Exception {
        // Returns the unread dot's visibility, which the tests compare with View.VISIBLE or
        // View.GONE.
        return row(screen, position).findViewById(R.id.view_notify_dot).getVisibility();
    }

    private static Activity list(int group, String groupType) throws Exception {
        Activity list = open(new Intent(app(), NotifyListActivity.class)
                .putExtra("group", group).putExtra("groupType", groupType)).get();
        // 1500 ms lets the list's first request come back and fill the adapter.
        run(1500);
        return list;
    }

    /** Pulls the list up at its end. */
    private static void pullUp(Activity list) throws Exception {
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        // The list is scrolled to its last row so the pull-up is taken as loading more. On an
        // empty adapter the position is -1.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        run(300);
        SmartRefreshLayout layout = list.findViewById(R.id.refresh_layout);
        long t = SystemClock.uptimeMillis();
        // Paired by index with actions: down at y 800, moves to 700 and 400, then up at 400. The
        // finger travels 400 pixels upward at x 100. Every event shares the same time t.
        int[] ys = {800, 700, 400, 400};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < ys.length; i++) {
            layout.onTouchEvent(MotionEvent.obtain(t, t, actions[i], 100, ys[i], 0));
        }
        // Gives the load-more request time to answer before the caller counts rows.
        run(1500);
    }

    @Test
    public void groupsShowTheirLetterLastTitleTimeAndDotAndOpeningOneClearsItsDot() throws Exception {
        // Adds one unread message to group 2, so the approval row (row 1) shows its dot.
        newMessage(2, "approval");
        mMain.findViewById(R.id.main_notify).performClick();
        Activity groups = open(next()).get();
        run(1500);
        assertEquals(NotifyGroupActivity.class, groups.getClass());
        // The system group shows its letter X, its name, a relative time, and the title of its
        // newest message, number 45.
        assertTrue(texts(row(groups, 0)).matches("X\\|系统通知\\|.+前\\|系统通知第45条\\|"));
        // Characters 0 to 7 cover just the letter and the name, "S|审批提醒|". The time and title that
        // follow are not checked.
        assertEquals("S|审批提醒|", texts(row(groups, 1)).substring(0, 7));
        assertEquals(View.VISIBLE, dot(groups, 1));

        row(groups, 1).performClick();
        Intent opened = shadowOf(groups).getNextStartedActivity();
        Activity list = open(opened).get();
        run(1500);
        // Delivers the list screen's result code and intent to the group screen, as Android does
        // when the list finishes, before the dot is checked again.
        shadowOf(groups).receiveResult(opened, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals(View.GONE, dot(groups, 1));

        // Pulled down, the screen asks the server again (the support library's gesture ends in onRefresh).
        newMessage(2, "approval");
        // mListener is private in SwipeRefreshLayout and has no getter. If the support library
        // renamed it, getDeclaredField would throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(groups.findViewById(R.id.refresh_layout))).onRefresh();
        run(1500);
        assertEquals(View.VISIBLE, dot(groups, 1));
    }

    @Test
    public void aGroupListsItsLatest40NewestFirstAndPullingUpLoadsOlderUntilNoneAreLeft() throws Exception {
        Activity list = list(1, "system");
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        // The group holds 45 messages, but the first page shows only 40, with the newest (45) at
        // the top.
        assertEquals(40, rv.getAdapter().getItemCount());
        assertEquals("系统通知第45条|这是第45条系统通知的内容。|", texts(row(list, 0)));

        pullUp(list);
        // One pull-up loads the remaining 5 (40 + 5 = 45), and the oldest message ends at position
        // 44.
        assertEquals(45, rv.getAdapter().getItemCount());
        assertEquals("系统通知第1条|这是第1条系统通知的内容。|", texts(row(list, 44)));
        pullUp(list);
        pullUp(list);
        // Later pull-ups add nothing, and the footer switches to its no-more-data text.
        assertEquals(45, rv.getAdapter().getItemCount());
        assertTrue(texts(list.findViewById(R.id.refresh_layout)).contains("没有更多数据了"));
        // Loaded messages are kept in the local iwopNotify.db database.
        assertTrue(app().getDatabasePath("iwopNotify.db").exists());
    }

    @Test
    public void aGroupWithoutMessagesPulledUpStaysEmpty() throws Exception {
        // Group 3 has no messages. Pulling up leaves the list empty, and the footer keeps its
        // pull-up prompt instead of the no-more-data text.
        Activity list = list(3, "notice");
        pullUp(list);
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertTrue(texts(list.findViewById(R.id.refresh_layout)).contains("上拉加载更多"));
    }

    @Test
    public void offlineTheKeptMessagesAndTheirDetailsShow() throws Exception {
        // The first visit fetches group 1 and stores its messages for the offline part below.
        list(1, "system");
        // Nothing listens on port 1, so requests that honour these properties fail to connect. The
        // properties are cleared in finally so later tests have the network again.
        System.setProperty("http.proxyHost", "127.0.0.1");   // no network from here on
        System.setProperty("http.proxyPort", "1");
        try {
            Activity list = Robolectric.buildActivity(NotifyListActivity.class, new Intent(app(), NotifyListActivity.class)
                    .putExtra("group", 1).putExtra("groupType", "system")).setup().get();
            // The count is checked before the looper runs at all, so these 40 rows come from the
            // stored messages, not from a reply.
            assertEquals(40, ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
            run(1500);
            assertEquals("系统通知第45条|这是第45条系统通知的内容。|", texts(row(list, 0)));

            ((ViewGroup) row(list, 1)).getChildAt(0).performClick();
            Activity details = open(next()).get();
            run(1500);
            // The stored message 44 still opens with its title and content while offline.
            assertTrue(texts(details.getWindow().getDecorView()).endsWith("系统通知第44条|这是第44条系统通知的内容。|"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void aMessageWithoutUrlOpensItsNoticeAndOneWithUrlItsPage() throws Exception {
        Activity list = list(1, "system");
        ((ViewGroup) row(list, 0)).getChildAt(0).performClick();
        Intent intent = next();
        // A message with no url opens NoticeDetailsActivity.
        assertEquals(NoticeDetailsActivity.class.getName(), intent.getComponent().getClassName());
        Activity details = open(intent).get();
        run(1500);
        assertTrue(texts(details.getWindow().getDecorView()).endsWith("通知详情|系统通知第45条|这是第45条系统通知的内容。|"));

        list = list(2, "approval");
        ((ViewGroup) row(list, 0)).getChildAt(0).performClick();
        intent = next();
        assertEquals(PageActivity.class.getName(), intent.getComponent().getClassName());
        // The approval group's newest message carries a url. It opens PageActivity with that url
        // and the message's tenant id, 1001.
        assertEquals("app-iworksite-mobile://apps/iworksite/index.html?approval=3", intent.getStringExtra("url"));
        assertEquals(1001, intent.getIntExtra("tenantId", 0));
    }
}
