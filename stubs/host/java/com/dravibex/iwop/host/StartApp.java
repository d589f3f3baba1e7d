// The launcher for runs: does what Android's launcher does, with Robolectric as the app's host.
package com.dravibex.iwop.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the portal server stand-in and gives the app its login key; Robolectric creates
 * ApplicationIWOP. Then it starts the manifest's MAIN/LAUNCHER activity, answers permission
 * requests as granted, lets the main looper and the clock run, starts each activity the app asks
 * for, and prints each activity it reaches with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        PortalServer server = PortalServer.start();
        System.setProperty("iwop.login.publicKey", server.getLoginPublicKey());
        launch(30000);
        server.stop();
    }

    /**
     * Runs the app from its launcher activity until no new activity comes for 5 s or maxMillis
     * have passed; returns the activities reached, in order.
     */
    public static List<Activity> launch(long maxMillis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<Activity> reached = new ArrayList<>();
        Activity current = open(intent, reached);
        ShadowActivity.PermissionsRequest answered = null;
        long end = System.currentTimeMillis() + maxMillis;
        long quietEnd = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < Math.min(end, quietEnd)) {
            ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                ShadowApplication shadowApp = shadowOf(app);
                shadowApp.grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                current = open(next, reached);
                quietEnd = System.currentTimeMillis() + 5000;
            }
        }
        print(current);
        return reached;
    }

    private static Activity open(Intent intent, List<Activity> reached) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        reached.add(activity);
        print(activity);
        return activity;
    }

    private static void print(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("[StartApp] " + activity.getClass().getSimpleName() + " " + texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
