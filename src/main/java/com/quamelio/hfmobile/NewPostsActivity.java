/*
 * Shows the forum's new-posts list in a fragment, loading each page through the application-wide
 * HFBrowser. A load points that browser at a URL, clears the static HFBrowser.html, and has a
 * background task poll every 100 ms until html is set again; the UI thread then either builds a
 * fresh ForumDisplayFragment (initForum) or drops the list's last item and relists (navigate,
 * started by the fragment through nextPage). forumTask is cancelled in onPause and restarted in
 * onResume when the list still needs it. Opening a thread starts ThreadDisplayActivity with
 * request code 2, and its result marks that thread as read.
 */
package com.quamelio.hfmobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.quamelio.hfmobile.forum.ForumDisplayFragment;
import com.quamelio.hfmobile.thread.ThreadDisplayActivity;
import com.quamelio.hfmobile.utilities.SharedThreadsPreference;

import java.util.List;

public class NewPostsActivity extends AppCompatActivity implements ForumDisplayFragment.OnForumInteractionListener {
    private HFBrowser browser;
    public String currPage;
    private ProgressBar progressBar;
    /**
     * The current full-list load; onResume dereferences it, so onCreate must assign it before any
     * resume.
     */
    private initForum forumTask;
    /**
     * Null until the first initForum completes; each completed initForum replaces it with a new
     * fragment.
     */
    private ForumDisplayFragment tdf;
    /**
     * Latest page-append task; it is cancelled when a thread is opened.
     */
    private navigate navigationTask;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_display);
        browser = (HFBrowser) getApplicationContext();

        //ui
        progressBar = (ProgressBar) NewPostsActivity.this.findViewById(R.id.progressBar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // This task is not stored in forumTask, so onPause does not cancel it.
                new initForum(true).execute();
            }
        });

        forumTask = new initForum(false);
        forumTask.execute();

        //ab
        getSupportActionBar().setTitle("New Posts");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //default values
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        //preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 matches startActivityForResult in onListFragmentInteraction; "fromThread"
        // carries the returned thread id, or -1 when it is absent.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            SharedThreadsPreference sharedThreadsPreference = new SharedThreadsPreference("READ_THREADS");
            int returnThreadId = data.getIntExtra("fromThread", -1);
            if (returnThreadId != -1) {
                List<ForumDisplayFragment.ForumThread> clonedThreads = tdf.getThreads();
                // The loop does not stop at the first match, so every list entry with that id is
                // updated.
                for(int i = 0; i < clonedThreads.size(); i++) {
                    ForumDisplayFragment.ForumThread t = clonedThreads.get(i);
                    if (t.id == returnThreadId) {
                        // switch the thread icon to its read variant
                        if (t.icon.contains("new")) {
                            // replace removes every occurrence of "new" in the icon string, not
                            // just one.
                            t.icon = t.icon.replace("new", "");
                        } else if (t.icon.equals("https://hackforums.net/images/modern_bl/dot_folder.gif")) {
                            t.icon = "https://hackforums.net/images/modern_bl/folder.gif";
                        }
                        tdf.setThread(i, t);
                        // Defaults to true when the key is unset; onCreate also applies the XML
                        // defaults.
                        boolean saveHistory = preferences.getBoolean("save_threads", true);
                        if (saveHistory) {
                            // The saved history gets a separate copy with its children dropped,
                            // while the entry shown in the list keeps its children.
                            ForumDisplayFragment.ForumThread secondClone = new ForumDisplayFragment.ForumThread(t);
                            secondClone.mChildrenList = null;
                            sharedThreadsPreference.addThread(this, secondClone);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        HFBrowser.activityResumed();
        // Refreshes the adapter so icon changes made in onActivityResult become visible.
        updateList();
        // A load that onPause cancelled (the first one or a refresh) leaves the spinner running,
        // so it is started again. Otherwise a null fragment means the first load from onCreate
        // has not finished, so nothing is started here.
        if (forumTask.isCancelled() && mSwipeRefreshLayout.isRefreshing()) {
            forumTask = new initForum(false);
            forumTask.execute();
        } else if (tdf == null) {
        } else if (tdf.getThreads() == null || tdf.getThreads().isEmpty()) {
            forumTask = new initForum(false);
            forumTask.execute();
        } else if (tdf.getThread(tdf.getThreads().size()-1).id == -1) {
            if (tdf.getThreads().size() == 1) {
                forumTask = new initForum(false);
                forumTask.execute();
            } else {
                LinearLayoutManager manager = (LinearLayoutManager) tdf.v.getLayoutManager();
                if (manager.findLastCompletelyVisibleItemPosition() == tdf.getThreads().size() - 1) {
                    tdf.setLoading(true);
                    tdf.handleLoad();
                }
            }
        }
        overridePendingTransition(0 , 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        HFBrowser.activityPaused();
        if (forumTask != null) {
            // cancel(true) interrupts the polling sleep, and AsyncTask then runs onCancelled
            // instead of onPostExecute, so the refresh spinner stays on for onResume to detect.
            forumTask.cancel(true);
        }
        overridePendingTransition(0 , 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_settings) {
            // Consumed here without any action.
            return true;
        } else if (id == R.id.action_refresh) {
            if (!mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(true);
                forumTask = new initForum(true);
                forumTask.execute();
            }
        }

        // Home and refresh also reach the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The Integer parameters are never read; scrollToTop alone changes behaviour.
     */
    public class initForum extends AsyncTask<Integer, Void, Void> {
        private final boolean scrollToTop;

        initForum(Boolean scrollToTop) {
            this.scrollToTop = scrollToTop;
        }

        @Override
        protected void onPreExecute() {
            // tdf is null before the first load completes, so the scroll is skipped by catching
            // the exception.
            try {
                if (scrollToTop) {
                    tdf.v.smoothScrollToPosition(0);
                }
            } catch (NullPointerException n) {

            }
            browser.setWebChromeClient(progressBar);
            mSwipeRefreshLayout.setRefreshing(true);
            // html is cleared after the load is requested and before doInBackground starts, so the
            // poll ends only once HFBrowser.html becomes non-null again.
            browser.loadUrl("https://hackforums.net/search.php?action=getnew");
            HFBrowser.html = null;
        }

        @Override
        protected Void doInBackground(Integer... ints) {
            try {
                // This loop does not check isCancelled. Cancelling ends it only through the
                // interrupt from cancel(true), which makes Thread.sleep throw.
                while (HFBrowser.html == null) {
                    Thread.sleep(100);
                }
                return null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                browser.removeWebChromeClient(progressBar);
                currPage = browser.getWebViewUrl();
                Log.e("asdf", currPage);

                Bundle args = new Bundle();
                args.putString("ACTION", "forum_new");
                tdf = new ForumDisplayFragment();
                tdf.setArguments(args);
                // Every completed load swaps in a new fragment, so the previous list and its
                // scroll position are discarded.
                setupFragment(tdf);

                // Stays on the success path: if an IllegalArgumentException is caught, the spinner
                // keeps running.
                mSwipeRefreshLayout.setRefreshing(false);
            } catch(IllegalArgumentException i) {

            }
        }

        @Override
        protected void onCancelled(Void result) {
            browser.removeWebChromeClient(progressBar);
        }
    }

    public void updateList() {
        try {
            // Failures are ignored, for example when tdf or its adapter is still null before the
            // first load.
            this.tdf.mAdapter.notifyDataSetChanged();
            tdf.v.invalidate();
        } catch(Exception ex) {

        }
    }

    @Override
    public void onListFragmentInteraction(ForumDisplayFragment.ForumThread t, boolean lastpost) {
        // Stops a pending page append and clears the fragment's loading flag, so paging can start
        // again when the user comes back.
        if (navigationTask != null) {
            navigationTask.cancel(true);
            tdf.setLoading(false);
        }

        Intent intent = new Intent(this, ThreadDisplayActivity.class);
        intent.putExtra("THREAD_ID", t.getId());
        intent.putExtra("THREAD_NAME", t.getName());
        intent.putExtra("POST_ID", -1);
        intent.putExtra("FORUM_PAGE", currPage);
        // PAGE -1 asks for the last page and 1 for the first; POST_ID is always -1 here.
        if (lastpost)
            intent.putExtra("PAGE", -1);
        else
            intent.putExtra("PAGE", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, 2);
        overridePendingTransition(0, 0);
    }

    protected void setupFragment(Fragment fragment) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_threads, fragment);
            // If the commit throws IllegalStateException, for instance after the activity state
            // has been saved, the fragment is simply not shown.
            fragmentTransaction.commit();
        } catch (IllegalStateException i) {
        }
    }

    /**
     * url is a path relative to the site root. Each call replaces navigationTask, so only the
     * newest append can be cancelled.
     */
    public void nextPage(String url) {
        navigationTask = new navigate(url);
        navigationTask.execute();
    }

    public class navigate extends AsyncTask<Void, Void, Void> {
        private final String url;

        navigate(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            browser.loadUrl("https://hackforums.net/"+url);
            HFBrowser.html = null;
        }

        @Override
        protected Void doInBackground(Void... Void) {
            try {
                while (HFBrowser.html == null) {
                    // Unlike initForum, this loop also stops on cancellation without needing an
                    // interrupt.
                    if (this.isCancelled())
                        break;
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isCancelled() && tdf != null) {
                // Records the appended page so ThreadDisplayActivity receives it as FORUM_PAGE.
                currPage = "https://hackforums.net/"+url;
                // Removes the trailing id -1 entry before listThreads reads the newly loaded page.
                tdf.removeThread(tdf.getThreads().size()-1);
                tdf.listThreads();
            }
        }
    }
}
