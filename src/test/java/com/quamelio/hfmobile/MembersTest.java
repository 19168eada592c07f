/*
 * Robolectric tests of the member search and profile screens. Helpers open the member search
 * dialog from the logged-in home screen, start the screen its button launches, and read the result
 * list from the fragment in frame_posts. Another helper opens a profile from a started intent and
 * waits until either a name or a dialog appears. The tests cover paging of the member list,
 * surviving recreation and a pause, the neutral button going straight to the top profile, and the
 * dialogs for too few posts, no matches and an unknown member.
 */
package com.quamelio.hfmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quamelio.hfmobile.search.SearchMembersActivity;
import com.quamelio.hfmobile.userprofile.ProfileActivity;
import com.quamelio.hfmobile.utilities.MemberSearchHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Every test logs in through ForumTest.logIn first, and the account chosen decides whether member
 * search is allowed.
 */
public class MembersTest extends ForumTest {

    /** Searches members for q from the home screen, as its tab does, with the dialog's button. */
    private static SearchMembersActivity search(Activity home, String q, int button) {
        // Returns the screen already set up; a test that must recreate it uses searching to keep
        // the controller.
        return searching(home, q, button).get();
    }

    private static ActivityController<SearchMembersActivity> searching(Activity home, String q, int button) {
        new MemberSearchHandler(home).displaySearch();
        // The handler's dialog is the latest one shown, and its view is taken to be the query
        // EditText.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(q);
        dialog.getButton(button).performClick();
        // Waits until the click has started the next screen, then consumes that intent.
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent i = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(SearchMembersActivity.class, i).setup();
    }

    private static ListView list(SearchMembersActivity s) {
        android.support.v4.app.Fragment f = s.getSupportFragmentManager().findFragmentById(R.id.frame_posts);
        // Null until the results fragment is attached, which lets callers poll on it.
        return f == null ? null : (ListView) f.getView();
    }

    private static String row(ListView list, int i) {
        // Builds the row straight from the adapter, so rows that are not on screen can be read;
        // text1 and text2 are joined with one space.
        android.view.View v = list.getAdapter().getView(i, null, list);
        return ((TextView) v.findViewById(android.R.id.text1)).getText() + " "
                + ((TextView) v.findViewById(android.R.id.text2)).getText();
    }

    private static ProfileActivity profile(Intent i) {
        assertEquals(ProfileActivity.class.getName(), i.getComponent().getClassName());
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
        TextView name = p.findViewById(R.id.profileName);
        // Stops on either outcome: a filled name, or a dialog for a missing member.
        idleUntil(() -> name.length() > 0 || dialogShown());
        return p;
    }

    private static boolean dialogShown() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void memberListPagesAndProfile() {
        SearchMembersActivity s = search(logIn("alice", "alicepass"), "sam", DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> list(s) != null && list(s).getCount() > 0);
        ListView list = list(s);
        // 20 members plus one Loading row that asks for the next page.
        assertEquals(21, list.getCount());
        assertEquals("sam25 Posts: 60   Reputation: 250", row(list, 0));
        assertTrue(row(list, 20).startsWith("Loading"));

        // Scrolling to the Loading row fetches the next page, and its five members take that row's
        // place: 20 + 5 = 25.
        list.setSelection(20);
        idleUntil(() -> list.getCount() == 25);
        assertTrue(row(list, 24).startsWith("sam01 "));

        // Members run from sam25 downward, so position 1 is sam24.
        list.performItemClick(null, 1, 1);
        ProfileActivity p = profile(shadowOf(s).getNextStartedActivity());
        assertEquals("sam24", text(p, R.id.profileName));
        assertEquals("Reputation: 240", text(p, R.id.profileReputation));
    }

    @Test
    public void searchOutlivesLeavingAndRecreation() {
        HFBrowser browser = (HFBrowser) org.robolectric.RuntimeEnvironment.getApplication();
        Activity home = logIn("alice", "alicepass");
        // The shared browser's page before the search; Back from the results must leave it there
        // again.
        String page = browser.getWebViewUrl();
        ActivityController<SearchMembersActivity> c = searching(home, "sam", DialogInterface.BUTTON_POSITIVE);
        // Recreating right after launch and then pausing mid-load checks that the pending search
        // still fills the newest screen.
        c.recreate();
        leaveAndReturn(c.get());
        idleUntil(() -> list(c.get()) != null && list(c.get()).getCount() > 0);
        c.recreate().get().onBackPressed();
        assertEquals(page, browser.getUrl());
    }

    @Test
    public void feelingLuckyOpensTopProfile() {
        Activity home = logIn("alice", "alicepass");
        SearchMembersActivity s = search(home, "sam", DialogInterface.BUTTON_NEUTRAL);
        // The neutral button finishes the search screen after starting the top member's profile.
        idleUntil(() -> s.isFinishing());
        ProfileActivity p = profile(shadowOf(s).getNextStartedActivity());
        assertEquals("sam25", text(p, R.id.profileName));
        assertEquals("Posts: 60", text(p, R.id.profilePosts));
        assertEquals("Reputation: 250", text(p, R.id.profileReputation));
        // With no match there is no profile to open, so the screen shows a message and then
        // closes.
        SearchMembersActivity none = search(home, "nobody", DialogInterface.BUTTON_NEUTRAL);
        idleUntil(() -> dialogShown());
        closesOn(none, "No members were found.");
    }

    private static ProfileActivity profileOf(int uid) {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ProfileActivity.class);
        return profile(i.putExtra("USER_ID", uid).putExtra("ACTION", ""));
    }

    @Test
    public void profileShowsTitle() {
        logIn("alice", "alicepass");
        ProfileActivity p = profileOf(1250012);
        assertEquals("author", text(p, R.id.profileName));
        assertEquals("App author", text(p, R.id.profileTitle));
        assertEquals("Posts: 900", text(p, R.id.profilePosts));
    }

    /** The dialog shows the message; closing it closes the screen. */
    private static void closesOn(Activity a, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog message must match exactly.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> a.isFinishing());
    }

    @Test
    public void fewPostsRefused() {
        // This account is refused the member list because of its post count.
        SearchMembersActivity s = search(logIn("bob", "bobpass"), "sam", DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> dialogShown());
        closesOn(s, "You need 50 posts before you can search the memberlist.");
    }

    @Test
    public void unknownProfile() {
        logIn("alice", "alicepass");
        ProfileActivity p = profileOf(999);
        closesOn(p, "The member you specified is either invalid or doesn't exist.");
    }
}
