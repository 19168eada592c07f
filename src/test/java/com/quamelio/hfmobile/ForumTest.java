package com.quamelio.hfmobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.concurrent.Callable;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Base of the screen tests: runs the main looper until a screen shows something, and logs in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTest {
    /** Runs the main looper (pages, callbacks, onPostExecute) until c is true; fails after 20 s. */
    protected static void idleUntil(Callable<Boolean> c) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (c.call()) return;
                if (System.currentTimeMillis() > end) fail("timed out waiting for the screen");
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Leaves a screen (onPause), lets the pages it asked for arrive, and returns to it. */
    protected static void leaveAndReturn(Activity a) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        shadowOf(Looper.getMainLooper()).idle();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
    }

    /** Starts the start screen, logs in through its form and returns it showing the home list. */
    protected static SplashActivity logIn(String user, String pass) {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View form = a.findViewById(R.id.loginForm);
        idleUntil(() -> form.getVisibility() == View.VISIBLE);
        ((EditText) a.findViewById(R.id.username)).setText(user);
        ((EditText) a.findViewById(R.id.password)).setText(pass);
        a.findViewById(R.id.login).performClick();
        ListView home = a.findViewById(R.id.listHome);
        idleUntil(() -> home.getVisibility() == View.VISIBLE && home.getCount() > 0);
        return a;
    }
}
