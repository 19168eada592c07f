/*
 * Robolectric tests of the new-posts screen, whose ForumDisplayFragment in frame_threads lists
 * threads in a scrolling list. Each test logs in and waits for the first page. Helpers find a row
 * by thread id, scroll a row into view to read it, long-press a row and pick a dialog item, and
 * open the started ThreadDisplayActivity once its posts show. Tests follow a thread out and back,
 * checking that the returned result clears its new icon and bold name and records it in
 * READ_THREADS unless save_threads is off. Others cover paging, the last-post item and hiding a
 * thread.
 */
package com.quamelio.hfmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quamelio.hfmobile.forum.ForumDisplayFragment;
import com.quamelio.hfmobile.forum.ForumDisplayFragment.ForumThread;
import com.quamelio.hfmobile.thread.ThreadDisplayActivity;
import com.quamelio.hfmobile.utilities.SharedThreadsPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewPostsTest extends ForumTest {
    private NewPostsActivity a;

    @Before
    public void openNewPosts() {
        logIn("alice", "alicepass");
        a = Robolectric.buildActivity(NewPostsActivity.class).setup().get();
        // Ready once the fragment exists and holds at least one thread.
        idleUntil(() -> list() != null && list().getThreads().size() > 0);
    }

    private ForumDisplayFragment list() {
        return (ForumDisplayFragment) a.getSupportFragmentManager().findFragmentById(R.id.frame_threads);
    }

    private int row(int tid) {
        List<ForumThread> threads = list().getThreads();
        // Returns -1 when the id is not listed, which the hide test relies on.
        for (int i = 0; i < threads.size(); i++) if (threads.get(i).id == tid) return i;
        return -1;
    }

    private View item(int position) {
        // A row has a view holder only after scrolling brings it into view, hence the wait.
        list().v.scrollToPosition(position);
        idleUntil(() -> list().v.findViewHolderForAdapterPosition(position) != null);
        return list().v.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean bold(int position) {
        Typeface f = ((TextView) item(position).findViewById(R.id.textViewName)).getTypeface();
        // Read state shows as a bold name; a null typeface or any other style counts as not bold.
        return f != null && f.getStyle() == Typeface.BOLD;
    }

    // opens the thread the way the list does and returns its screen once the posts show
    static ThreadDisplayActivity openThread(Activity from) {
        // Peeks without consuming, so the same intent can be fetched again later to deliver the
        // result.
        Intent i = shadowOf(from).peekNextStartedActivityForResult().intent;
        ThreadDisplayActivity t = Robolectric.buildActivity(ThreadDisplayActivity.class, i).setup().get();
        idleUntil(() -> posts(t).getCount() > 0);
        return t;
    }

    static ListView posts(ThreadDisplayActivity t) {
        // The posts list is the first child the thread screen adds to frame_posts.
        return (ListView) ((ViewGroup) t.findViewById(R.id.frame_posts)).getChildAt(0);
    }

    private void longPress(int position, int item) {
        item(position).performLongClick();
        // In these tests dialog item 0 opens the last post and item 1 hides the thread.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void listsNewThreadsAndTheNextPage() {
        assertEquals(21, list().getThreads().size());
        // 20 threads and then one placeholder row; reaching it loads the next page.
        assertEquals("Loading…", list().getThread(20).name);
        item(20);
        idleUntil(() -> list().getThreads().size() == 30);
        // After paging, the last row holds a real thread id rather than the placeholder's -1.
        assertNotEquals(-1, list().getThread(29).id);
    }

    @Test
    public void threadRowsHoldSubjectAuthorForumAndIcon() {
        ForumThread t = list().getThread(row(4));
        assertEquals("Python for network security", t.name);
        assertEquals("Security", t.action);
        assertFalse(t.author.isEmpty());
        assertTrue(t.icon.endsWith("/images/modern_bl/newfolder.gif"));
        assertTrue(list().getThread(row(2)).icon.endsWith("dot_newfolder.gif"));
    }

    @Test
    public void openingAThreadAndGoingBackMarksItRead() {
        int p = row(1);
        assertTrue(bold(p));
        item(p).performClick();
        ThreadDisplayActivity t = openThread(a);
        assertEquals("Welcome to the forum", t.getSupportActionBar().getTitle());
        assertEquals(10, posts(t).getCount());
        t.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
        // Delivers the thread screen's result to the list by hand, as the system would on return.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(t).getResultIntent());
        assertFalse(list().getThread(p).icon.contains("new"));
        assertFalse(bold(p));
        // The opened thread, id 1, is stored as the first read thread.
        assertEquals(1, new SharedThreadsPreference("READ_THREADS").getThreads(a).get(0).id);
    }

    @Test
    public void noHistoryWhenSaveThreadsIsOff() {
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("save_threads", false).commit();
        item(0).performClick();
        ThreadDisplayActivity t = openThread(a);
        t.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(t).getResultIntent());
        assertFalse(list().getThread(0).icon.contains("new"));
        // With save_threads off the icon still clears in the list, but nothing is stored, so the
        // key never exists and getThreads returns null.
        assertNull(new SharedThreadsPreference("READ_THREADS").getThreads(a));
    }

    @Test
    public void lastPostOpensTheLastPage() {
        longPress(row(1), 0);
        ThreadDisplayActivity t = openThread(a);
        // Long-press item 0 passes PAGE -1 and loads the last page: 5 posts here against 10 on the
        // first page.
        assertEquals(-1, t.getIntent().getIntExtra("PAGE", 1));
        assertEquals(5, posts(t).getCount());
    }

    @Test
    public void hiddenThreadIsDroppedAndLeftOutOnReload() {
        longPress(row(3), 1);
        assertEquals(-1, row(3));
        assertEquals(3, new SharedThreadsPreference("HIDDEN_THREADS").getThreads(a).get(0).id);
        ForumDisplayFragment before = list();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        leaveAndReturn(a);
        // The refresh replaces the fragment; pausing and resuming lets the reload arrive, and the
        // new instance is awaited.
        idleUntil(() -> list() != before && list().getThreads().size() > 0);
        assertEquals(-1, row(3));
        // The reload leaves thread 3 out, so the list holds 20 rows instead of the first load's
        // 21.
        assertEquals(20, list().getThreads().size());
    }
}
