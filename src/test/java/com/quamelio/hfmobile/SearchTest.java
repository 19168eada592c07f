/*
 * Robolectric tests of thread and post search, run from a logged-in home screen or from a thread
 * screen open on page 1. ask types into the latest search dialog and presses a button, started
 * builds whichever screen that click launched, and results waits for the ForumDisplayFragment in
 * frame_threads. In these tests the positive button searches one forum or thread and the neutral
 * button searches everywhere. They check result ids, titles, paging, opening a post from the
 * results, the three-character minimum and the no-results dialog.
 */
package com.quamelio.hfmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.quamelio.hfmobile.forum.ForumDisplayFragment;
import com.quamelio.hfmobile.search.SearchForumActivity;
import com.quamelio.hfmobile.search.SearchThreadActivity;
import com.quamelio.hfmobile.thread.ThreadDisplayActivity;
import com.quamelio.hfmobile.utilities.SearchHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends ForumTest {
    private Activity home;
    /**
     * Built once per test and then reused, so a second post search starts from the same thread
     * screen.
     */
    private ThreadDisplayActivity thread;

    @Before
    public void logInFirst() {
        home = logIn("alice", "alicepass");
    }

    // types the query into the latest search dialog and presses one of its buttons
    private static void ask(String query, int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(query);
        d.getButton(button).performClick();
        // Runs the click's queued work so the started activity can be read straight after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T started(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /**
     * The tests pass -1 with the neutral button for every forum, or 4 with the positive button for
     * one forum.
     */
    private SearchForumActivity searchThreads(int fid, String query, int button) {
        new SearchHandler(home).displaySearch(fid);
        ask(query, button);
        return started(home, SearchForumActivity.class);
    }

    private SearchThreadActivity searchPosts(String query, int button) {
        // POST_ID -1 and PAGE 1 make the screen load page 1 of thread 1.
        Intent i = new Intent(home, ThreadDisplayActivity.class).putExtra("THREAD_ID", 1).putExtra("THREAD_NAME", "t")
                .putExtra("POST_ID", -1).putExtra("PAGE", 1);
        if (thread == null) {
            thread = Robolectric.buildActivity(ThreadDisplayActivity.class, i).setup().get();
            idleUntil(() -> NewPostsTest.posts(thread).getCount() > 0);
        }
        thread.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        ask(query, button);
        return started(thread, SearchThreadActivity.class);
    }

    private static ForumDisplayFragment results(AppCompatActivity a) {
        // The fragment is added only once results arrive, so its presence is the signal to read
        // it.
        idleUntil(() -> a.getSupportFragmentManager().findFragmentById(R.id.frame_threads) != null);
        return (ForumDisplayFragment) a.getSupportFragmentManager().findFragmentById(R.id.frame_threads);
    }

    private static List<Integer> ids(ForumDisplayFragment f) {
        List<Integer> ids = new ArrayList<>();
        for (ForumDisplayFragment.ForumThread t : f.getThreads()) ids.add(t.id);
        return ids;
    }

    private static AlertDialog searchError() {
        // Waits for a dialog titled "Search error"; String.valueOf turns a missing title into
        // "null" instead of throwing.
        idleUntil(() -> "Search error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void threadSearchInAllForumsWithNextPage() {
        SearchForumActivity s = searchThreads(-1, "general chat", AlertDialog.BUTTON_NEUTRAL);
        // Pausing and resuming mid-search checks that the results still reach the resumed screen.
        leaveAndReturn(s);
        ForumDisplayFragment f = results(s);
        assertEquals(21, f.getThreads().size());
        // Row 20, after 20 results, is the id -1 placeholder.
        assertEquals(-1, f.getThread(20).id);
        assertTrue(f.getThread(0).name.startsWith("General chat number"));
        assertEquals("\"general chat\" search results", s.getSupportActionBar().getTitle());
        // The progress bar is hidden once results show.
        assertEquals(View.GONE, s.findViewById(R.id.progressBar).getVisibility());
        // Asks for the next page directly instead of scrolling; the list then grows from 21 to 26
        // rows.
        f.setLoading(true);
        f.handleLoad();
        idleUntil(() -> f.getThreads().size() == 26);
    }

    @Test
    public void oneForumSearchFindsOnlyThatForum() {
        ForumDisplayFragment f = results(searchThreads(4, "python", AlertDialog.BUTTON_POSITIVE));
        // Only thread 4, in Security, matches within forum 4, while the same query across all
        // forums finds 3 threads.
        assertEquals(List.of(4), ids(f));
        assertEquals("Security", f.getThread(0).action);
        assertEquals(3, results(searchThreads(-1, "python", AlertDialog.BUTTON_NEUTRAL)).getThreads().size());
    }

    @Test
    public void postSearchInAThreadOpensThePostsPage() {
        SearchThreadActivity s = searchPosts("giraffe", AlertDialog.BUTTON_POSITIVE);
        leaveAndReturn(s);
        ForumDisplayFragment f = results(s);
        assertEquals(List.of(1), ids(f));
        // For post results, action holds a number, then &highlight= and the query, as the
        // all-threads test also checks.
        assertTrue(f.getThread(0).action.startsWith("17&highlight="));
        // Opens the first result the way a tap would.
        s.onListFragmentInteraction(f.getThread(0), false);
        ThreadDisplayActivity t = NewPostsTest.openThread(s);
        // Row 6 of the opened page holds the matching post.
        assertTrue(NewPostsTest.posts(t).getItemAtPosition(6).toString().contains("giraffe"));
        // A swipe-refresh of the post, Back, Back: the first thread can be searched again.
        t.new loadThread().execute();
        // Waits for the refresh to end before leaving both screens.
        idleUntil(() -> !((SwipeRefreshLayout) t.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        t.onBackPressed();
        s.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Uses the same thread screen again, and the repeated search must again find only thread
        // 1.
        assertEquals(List.of(1), ids(results(searchPosts("giraffe", AlertDialog.BUTTON_POSITIVE))));
    }

    @Test
    public void postSearchInAllThreads() {
        SearchThreadActivity s = searchPosts("banana", AlertDialog.BUTTON_NEUTRAL);
        leaveAndReturn(s);
        ForumDisplayFragment f = results(s);
        // Sorted because the order of all-thread results is not asserted.
        assertEquals(List.of(1, 2, 5), ids(f).stream().sorted().toList());
        for (ForumDisplayFragment.ForumThread t : f.getThreads()) assertTrue(t.action.matches("\\d+&highlight=.*"));
    }

    @Test
    public void queryUnderThreeCharactersIsRefused() {
        new SearchHandler(home).displaySearch(-1);
        ask("ab", AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Please enter a query that is at least 3 characters.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused query starts no screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void searchWithNoResultsShowsTheForumsMessageAndCloses() {
        SearchForumActivity s = searchThreads(-1, "zebra crossing", AlertDialog.BUTTON_NEUTRAL);
        AlertDialog d = searchError();
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Sorry, but no results were returned"));
        // Dismissing the dialog closes the search screen.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(s.isFinishing());
    }
}
