/*
 * Robolectric test of the cold start: after a launch, the first activity reached must be the
 * splash screen and the last one the login screen.
 */
package com.dravibex.iwop;

import android.app.Activity;

import com.dravibex.iwop.activity.SplashActivity;
import com.dravibex.iwop.activity.login.LoginActivity;
import com.dravibex.iwop.host.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void withNoSavedBindIdTheSplashLeadsToTheLoginScreen() throws Exception {
        Portal.server();
        // The returned list holds the activities reached, in the order they were reached.
        List<Activity> reached = StartApp.launch(20000);

        assertEquals(SplashActivity.class, reached.get(0).getClass());
        assertEquals(LoginActivity.class, reached.get(reached.size() - 1).getClass());
    }
}
