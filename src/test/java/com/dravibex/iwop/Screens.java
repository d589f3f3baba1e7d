package com.dravibex.iwop;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import com.dravibex.iwop.activity.login.LoginActivity;
import com.dravibex.iwop.host.PortalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support for driving screens: opens activities as Android does (the manifest's permissions
 * granted), waits for the screen the app starts next or for a toast, while the looper and clock run.
 */
public final class Screens {

    private Screens() {
    }

    public static <T extends Activity> T open(Class<T> cls) throws Exception {
        return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Opens the screen the app started last (the next in the started list). */
    public static Activity openStarted(Intent intent) throws Exception {
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Logs in on the login screen as a user does; returns the intent of the screen that follows. */
    public static Intent login(String user, String password) throws Exception {
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edt_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.edt_user_pwd)).setText(password);
        login.findViewById(R.id.btn_account_login).performClick();
        return nextStarted();
    }

    /** Lets the looper and clock run until the app starts a screen (15 s at most); returns its intent. */
    public static Intent nextStarted() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(app).getNextStartedActivity();
    }

    /** Lets the looper and clock run until a toast with this text shows (15 s at most). */
    public static void toast(final String text) throws Exception {
        run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    /** Puts a user's field back in the server's data, which all tests share. */
    public static void restoreUser(PortalServer server, String loginId, String key, Object value) throws Exception {
        Field data = PortalServer.class.getDeclaredField("mData");
        data.setAccessible(true);
        JSONArray users = ((JSONObject) data.get(server)).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("loginId").equals(loginId)) {
                users.getJSONObject(i).put(key, value);
            }
        }
    }

    public static void run(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out, last toast: " + ShadowToast.getTextOfLatestToast());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
