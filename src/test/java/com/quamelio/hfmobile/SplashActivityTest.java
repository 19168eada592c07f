/*
 * Robolectric tests for SplashActivity's login flow, using the inherited logIn and idleUntil
 * helpers to wait for background loading. A good login fills the five-entry home list, applies a
 * saved tab order and stores the member's ID. A wrong password shows the forum's own message in a
 * dialog and keeps the home list hidden. Logging out from the menu restarts the activity on the
 * login form with the stored ID cleared.
 */
package com.quamelio.hfmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quamelio.hfmobile.utilities.SharedTabPreference;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends ForumTest {
    @Test
    public void logsInToTheHomeList() {
        SplashActivity a = logIn("alice", "alicepass");
        ListView home = a.findViewById(R.id.listHome);
        // Five entries, one per tab, in the default order while none is saved.
        assertEquals(5, home.getCount());
        assertEquals("New Posts", home.getItemAtPosition(0));
        assertEquals("alice", a.getSupportActionBar().getSubtitle());
        // Member ID 1 is alice; the default of -1 keeps a missing key from passing.
        assertEquals(1, a.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).getInt("user_id", -1));
    }

    @Test
    public void showsTheSavedTabOrder() {
        // A saved order reaches the home list: the first and last saved names are checked at
        // positions 0 and 4.
        new SharedTabPreference().saveTabs(RuntimeEnvironment.getApplication(), Arrays.asList("Settings", "User CP", "New Posts", "Search Members", "Search Threads"));
        ListView home = logIn("alice", "alicepass").findViewById(R.id.listHome);
        assertEquals("Settings", home.getItemAtPosition(0));
        assertEquals("Search Threads", home.getItemAtPosition(4));
    }

    @Test
    public void wrongPasswordShowsTheForumsMessage() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The login form appears only after loading, so the test waits before typing.
        idleUntil(() -> a.findViewById(R.id.loginForm).getVisibility() == View.VISIBLE);
        ((EditText) a.findViewById(R.id.username)).setText("alice");
        ((EditText) a.findViewById(R.id.password)).setText("nope");
        a.findViewById(R.id.login).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is expected to show the forum's error text word for word.
        assertEquals("You have entered an invalid username/password combination.",
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.listHome).getVisibility());
    }

    @Test
    public void logsOutThroughTheMenu() {
        SplashActivity a = logIn("alice", "alicepass");
        shadowOf(a).clickMenuItem(R.id.action_logout);
        assertEquals("Logging out...", ShadowToast.getTextOfLatestToast());
        // Logout finishes this activity and starts a new one, which is built from the recorded
        // intent.
        idleUntil(() -> a.isFinishing());
        SplashActivity b = Robolectric.buildActivity(SplashActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        idleUntil(() -> b.findViewById(R.id.loginForm).getVisibility() == View.VISIBLE);
        // The default here is 0, so reading -1 shows that logout stored -1 rather than removing
        // the key.
        assertEquals(-1, b.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).getInt("user_id", 0));
        assertFalse(((HFBrowser) b.getApplication()).loggedIn);
    }
}
