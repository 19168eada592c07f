/*
 * Robolectric tests for SettingsActivity. They cover the message-check switch and the summaries
 * that depend on it, and frequency and network choices that must still show after the screen is
 * reopened. They also cover the about entries that start the profile, lightbox and store-page
 * intents, removing hidden threads, and reordering tabs by dragging. Each test starts with open();
 * pref() and click() then work on whichever preference fragment is in the settings frame. The main
 * looper is idled after each action so that posted UI work finishes before the asserts read the
 * screen.
 */
package com.quamelio.hfmobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quamelio.hfmobile.forum.ForumDisplayFragment.ForumThread;
import com.quamelio.hfmobile.settings.SettingsActivity;
import com.quamelio.hfmobile.userprofile.ProfileActivity;
import com.quamelio.hfmobile.utilities.SharedTabPreference;
import com.quamelio.hfmobile.utilities.SharedThreadsPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends ForumTest {
    /**
     * Set by open(), and every other helper reads it, so each test must call open() first; calling
     * open() again replaces it with a new activity.
     */
    private SettingsActivity settings;

    private SettingsActivity open() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs the tasks posted during setup so that the preference fragment has its list view
        // before pref() looks it up.
        shadowOf(getMainLooper()).idle();
        return settings;
    }

    /**
     * Returns whatever fragment is in the settings frame now, so after a click that switches
     * screens (edit_hthreads, edit_tabs) the helpers work on the new screen.
     */
    private Fragment screen() {
        return settings.getFragmentManager().findFragmentById(R.id.frame_settings);
    }

    /**
     * Scans the adapter rows in order and skips any item that is not a Preference; returns null
     * when no row has the key, which hiddenThreads uses to check that an entry is gone.
     */
    private Preference pref(String key) {
        ListView list = (ListView) screen().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object p = list.getItemAtPosition(i);
            if (p instanceof Preference && key.equals(((Preference) p).getKey())) {
                return (Preference) p;
            }
        }
        return null;
    }

    /**
     * Clicks the row whose item is the same object pref(key) returns, passing the position as the
     * id too; if the key is not listed, nothing is clicked but the looper is still idled.
     */
    private void click(String key) {
        ListView list = (ListView) screen().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == pref(key)) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Each call removes the next recorded intent, so aboutEntries relies on calling it once per
     * launch, in launch order.
     */
    private Intent started() {
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void messageChecks() {
        open();
        // The asserts below expect the first click to switch message checks off and the second to
        // switch them back on, which restores the Wifi-only and 15-minute summaries.
        click("pm_enabled");
        assertEquals("Never", pref("check_on").getSummary());
        assertEquals("Off", pref("pm_frequency").getSummary());
        assertFalse(pref("pm_frequency").isEnabled());
        click("pm_enabled");
        assertEquals("Wifi only", pref("check_on").getSummary());
        assertEquals("Every 15 minutes", pref("pm_frequency").getSummary());
        assertTrue(pref("pm_frequency").isEnabled());
    }

    @Test
    public void frequencySummaries() {
        open();
        // Each pair is a stored value and the summary expected for it; findIndexOfValue turns the
        // value (say "120") into its row in the dialog, so the test does not depend on the order
        // of the entries.
        for (String[] pick : new String[][] {{"120", "Every 2 hours"}, {"30", "Every 30 minutes"}}) {
            click("pm_frequency");
            ListPreference frequency = (ListPreference) pref("pm_frequency");
            ShadowAlertDialog.getLatestAlertDialog().getListView()
                    .performItemClick(null, frequency.findIndexOfValue(pick[0]), 0);
            shadowOf(getMainLooper()).idle();
            assertEquals(pick[1], pref("pm_frequency").getSummary());
        }
        click("check_on");
        // Row 1 of the network dialog is the choice whose summary is checked after reopening:
        // mobile data as well as Wifi.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
        shadowOf(getMainLooper()).idle();
        // A fresh activity can only show these summaries if the earlier choices were stored rather
        // than held in memory.
        open();
        assertEquals("Wifi and mobile data", pref("check_on").getSummary());
        assertEquals("Every 30 minutes", pref("pm_frequency").getSummary());
    }

    @Test
    public void aboutEntries() {
        open();
        click("author");
        Intent profile = started();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // 1250012 is the member ID the author entry is expected to pass to the profile screen.
        assertEquals(1250012, profile.getIntExtra("USER_ID", 0));

        // The lightbox intent is expected only after five taps on the version entry.
        for (int i = 0; i < 5; i++) {
            click("app_version");
        }
        Intent lightbox = started();
        assertEquals(LightboxActivity.class.getName(), lightbox.getComponent().getClassName());
        LightboxActivity box = Robolectric.buildActivity(LightboxActivity.class, lightbox).setup().get();
        assertNotNull(((ImageView) box.findViewById(R.id.lightboxImage)).getDrawable());
        // Tapping the image is expected to close the lightbox.
        box.findViewById(R.id.lightboxImage).performClick();
        assertTrue(box.isFinishing());

        click("rate_app");
        Intent rate = started();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Only the end of the store link is pinned (details?id= plus this app's package), so its
        // scheme and host may change.
        assertTrue(rate.getDataString().endsWith("details?id=" + settings.getPackageName()));
    }

    @Test
    public void hiddenThreads() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The threads are saved before the screen opens, so the hidden-thread editor lists both of
        // them; Gson parses this relaxed JSON (unquoted keys, single quotes) because fromJson is
        // lenient.
        SharedThreadsPreference hidden = new SharedThreadsPreference("HIDDEN_THREADS");
        Gson gson = new Gson();
        hidden.addThread(context, gson.fromJson("{id:7,name:'Seven',author:'bob',action:'Security'}", ForumThread.class));
        hidden.addThread(context, gson.fromJson("{id:9,name:'Nine',author:'sam01',action:'Programming'}", ForumThread.class));
        open();
        click("edit_hthreads");
        // Each hidden thread's preference is keyed by its thread ID, with the summary "By <author>
        // in <action>".
        assertEquals("By bob in Security", pref("7").getSummary());
        assertEquals("Nine", pref("9").getTitle());
        // A click removes the thread both from the list and from storage, leaving one of the two.
        click("7");
        assertNull(pref("7"));
        assertEquals(1, hidden.getThreads(context).size());
        // Back leaves the hidden-thread editor and returns to the main settings list.
        settings.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertNotNull(pref("edit_hthreads"));
    }

    /**
     * Sends a touch to the list at the target view's position relative to the list, plus 2 px so
     * that it lands inside the view rather than on its edge; a view at (10, 130) in a list at (10,
     * 100) gives (2, 32).
     */
    private void touch(View list, int action, View at) {
        int[] where = new int[2];
        at.getLocationInWindow(where);
        int[] origin = new int[2];
        list.getLocationInWindow(origin);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, where[0] - origin[0] + 2, where[1] - origin[1] + 2, 0));
    }

    @Test
    public void rearrangeTabs() {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Saving the default order first gives the drag a known starting point.
        List<String> defaults = Arrays.asList(context.getResources().getStringArray(R.array.tabs));
        new SharedTabPreference().saveTabs(context, defaults);
        open();
        click("edit_tabs");
        // The restore menu item should show only while tabs are being edited, and it is checked
        // again after leaving.
        assertTrue(settings.restore.isVisible());
        ListView list = (ListView) screen().getView();
        // Press the grab handle of row 0, move over row 1 and release: the first tab is dragged
        // below the second, so row 0 should then show the second default.
        touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(0).findViewById(R.id.imageViewGrab));
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(1));
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(1));
        shadowOf(getMainLooper()).idle();
        assertEquals(defaults.get(1), ((TextView) list.getChildAt(0).findViewById(R.id.textViewTitle)).getText());
        settings.onBackPressed();
        shadowOf(getMainLooper()).idle();
        assertFalse(settings.restore.isVisible());
        List<String> saved = new SharedTabPreference().getTabs(context);
        // Leaving the editor is expected to save the order; only the first two tabs, now swapped,
        // are checked.
        assertEquals(Arrays.asList(defaults.get(1), defaults.get(0)), saved.subList(0, 2));

        click("edit_tabs");
        // Restore should write the default order back and return to the main settings list, where
        // back then closes the activity.
        settings.onOptionsItemSelected(settings.restore);
        shadowOf(getMainLooper()).idle();
        assertEquals(defaults, new SharedTabPreference().getTabs(context));
        assertNotNull(pref("edit_tabs"));
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }
}
