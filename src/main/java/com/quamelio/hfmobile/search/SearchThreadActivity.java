/*
 * Runs a site search through the shared HFBrowser and shows the results in a ForumDisplayFragment.
 * The intent's action picks the path: "thread" fills the keyword box of the thread page already
 * loaded and runs doSearch, while any other value runs initSearch to load the search form and then
 * searchAll to submit it. Each stage starts a page load or a script on the browser, clears
 * browser.html, polls on a background thread until html is set again, and then acts in
 * onPostExecute. onPause cancels the stages and onResume restarts or continues them; back and up
 * restore the URL that was open before the search.
 */
package com.quamelio.hfmobile.search;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.quamelio.hfmobile.HFBrowser;
import com.quamelio.hfmobile.R;
import com.quamelio.hfmobile.forum.ForumDisplayFragment;
import com.quamelio.hfmobile.settings.SettingsActivity;
import com.quamelio.hfmobile.thread.ThreadDisplayActivity;
import com.quamelio.hfmobile.utilities.ErrorHandler;
import com.quamelio.hfmobile.utilities.SearchHandler;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Also receives taps on result rows from the fragment and opens the tapped thread.
 */
public class SearchThreadActivity extends AppCompatActivity implements ForumDisplayFragment.OnForumInteractionListener{

    private HFBrowser browser;
    /**
     * Given to the browser's chrome client while a stage loads and removed when the stage
     * finishes, so it follows page progress.
     */
    private ProgressBar progressBar;
    /**
     * Pull to refresh is disabled in onCreate, so this layout serves only as a busy spinner;
     * onResume reads its refreshing state to tell that a cancelled stage never finished.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AsyncTask[] tasks;
    /**
     * Stays null until doSearch or searchAll reaches a results page; updateList swallows the
     * exception this causes before then.
     */
    private ForumDisplayFragment tdf;
    private String query;
    private String action;
    private String fid;

    /**
     * URL the browser held before the search began; initSearch reloads it for a thread search, and
     * back and up put it back.
     */
    private String returnToPage;

    /**
     * Full URL of the results page last loaded, set by doSearch, searchAll and navigate.
     */
    public String currPage;
    private navigate navigationTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_display);

        browser = (HFBrowser)getApplicationContext();
        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Both extras are required: a null query or action throws a NullPointerException at the
        // first replace or equals below.
        query = getIntent().getStringExtra("query");
        action = getIntent().getStringExtra("action");

        // Read before any stage loads a page, so it still names the page the user came from.
        returnToPage = browser.getUrl();

        // new SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setEnabled(false);

        // Slot 0 holds initSearch, slot 1 doSearch and slot 2 searchAll (or the doSearch of a
        // thread search started again), so onPause can cancel whichever stage is still running.
        tasks = new AsyncTask[3];

        if (action.equals("thread")) {
            tasks[1] = new doSearch().execute();
        } else {
            tasks[0] = new initSearch().execute();
        }

        // Setup Action Bar
        getSupportActionBar().setTitle("\"" + query.replace("\"", "") +"\" search results");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        HFBrowser.activityResumed();
        // Called even before any result exists, because updateList ignores the exception thrown
        // while tdf is null.
        updateList();
        // A search that onPause cancelled leaves the spinner running, so it runs again from its
        // first stage.
        if (tasks[action.equals("thread") ? 1 : 0].isCancelled() && mSwipeRefreshLayout.isRefreshing()) {
            // A cancelled AsyncTask skips onPostExecute, so the chain stopped at the cancelled
            // stage; initSearch restarts it for both actions, and for a thread search it reloads
            // returnToPage and then chains to doSearch.
            tasks[0] = new initSearch().execute();
        } else if (tdf != null) {
            // With no rows listed, the search runs again from its first stage.
            if (tdf.getThreads() == null || tdf.getThreads().isEmpty()) {
                if (action.equals("thread")) {
                    tasks[1] = new doSearch().execute();
                } else {
                    tasks[0] = new initSearch().execute();
                }
            } else {
                // A last row with id -1 marks an unfinished list: when it is the only row the
                // search restarts, and after real rows the next page is requested through
                // handleLoad only if that row is fully visible.
                if (tdf.getThread(tdf.getThreads().size()-1).id == -1) {
                    if (tdf.getThreads().size() == 1) {
                        if (action.equals("thread")) {
                            tasks[1] = new doSearch().execute();
                        } else {
                            tasks[0] = new initSearch().execute();
                        }
                    } else {
                        LinearLayoutManager manager = (LinearLayoutManager) tdf.v.getLayoutManager();
                        if (manager.findLastCompletelyVisibleItemPosition() == tdf.getThreads().size() - 1) {
                            tdf.setLoading(true);
                            tdf.handleLoad();
                        }
                    }
                }
            }
        }
        overridePendingTransition(0, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        HFBrowser.activityPaused();
        // cancel(true) interrupts the polling sleep, and AsyncTask then skips onPostExecute, so no
        // stage chains on to the next after a pause.
        for (AsyncTask task: tasks) {
            if (task != null) {
                task.cancel(true);
            }
        }
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Log.e("asdf", "search -> "+returnToPage);
            // Restores the pre-search URL; a thread search also steps the browser back, since
            // doSearch navigated away from the thread page.
            browser.setUrl(returnToPage);
            if (action.equals("thread")) browser.goBack();
            finish();
        } else if (id == R.id.action_search) {
            new SearchHandler(this).displaySearch();
        } else if (id == R.id.action_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.e("asdf", "search -> "+returnToPage);
        browser.setUrl(returnToPage);
        if (action.equals("thread")) browser.goBack();
    }

    /**
     * Redraws the results list; any exception, including the NullPointerException while tdf or its
     * adapter is null, is ignored.
     */
    public void updateList() {
        try {
            tdf.mAdapter.notifyDataSetChanged();
            tdf.v.invalidate();
        } catch (Exception e) { }
    }

    @Override
    public void onListFragmentInteraction(ForumDisplayFragment.ForumThread t, boolean lastpost) {
        // A tap stops a pending next-page load and clears the fragment's loading state before
        // leaving the list.
        if (navigationTask != null) {
            navigationTask.cancel(true);
            tdf.setLoading(false);
        }

        Intent i = new Intent(this, ThreadDisplayActivity.class);
        i.putExtra("THREAD_ID", t.getId());
        i.putExtra("THREAD_NAME", t.getName());
        // The post id is the part of the row's action before "&highlight=", so an action of
        // 12345&highlight=foo gives 12345; a non-numeric prefix throws NumberFormatException.
        i.putExtra("POST_ID", Integer.parseInt(t.action.split("&highlight=")[0]));
        i.putExtra("FORUM_PAGE", "1");
        // PAGE is -1 for a tap on the last-post link and 1 otherwise.
        if (lastpost) i.putExtra("PAGE", -1);
        else i.putExtra("PAGE", 1);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(i, 2);
        overridePendingTransition(0, 0);
    }

    /**
     * Replaces whatever fills frame_threads; a commit after the activity has saved its state
     * throws IllegalStateException, which is dropped so the screen stays unchanged.
     */
    protected void setupFragment(Fragment fragment) {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.frame_threads, fragment);
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {/* app closed but response received, do nothing */}
    }

    /**
     * The url is a path relative to the site root; the task is kept so a row tap can cancel it.
     */
    public void nextPage(String url) {
        navigationTask = new navigate(url);
        navigationTask.execute();
    }

    // Escapes text for use inside a single-quoted JavaScript string
    private static String escapeJs(String text) {
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again; it's becomes it\'s.
        if (text == null) return null;
        return text.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * The first stage of a search outside a thread loads the search form, then hands over to
     * searchAll to fill it in. A thread search started again loads its thread for doSearch.
     */
    public class initSearch extends AsyncTask<Integer, Void, Void> {

        @Override
        protected void onPreExecute() {
            mSwipeRefreshLayout.setRefreshing(true);
            browser.setWebChromeClient(progressBar);

            // For a thread search this reloads the page the search began on, so doSearch finds the
            // thread markup again.
            browser.loadUrl(action.equals("thread") ? returnToPage : "https://hackforums.net/search.php");

            // html is cleared after the load starts; doInBackground waits for it to be set again,
            // which marks the new page as loaded.
            browser.html = null;
        }

        @Override
        protected Void doInBackground(Integer...args) {
            try {
                // Polls every 100 ms with no time limit; only an interrupt from cancel(true) ends
                // the wait early.
                while (browser.html == null) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            tasks[2] = action.equals("thread") ? new doSearch().execute() : new searchAll().execute();
        }
    }

    /**
     * Submits the query through the Search Thread button of the loaded thread page, then lists the
     * results or shows the site's error text.
     */
    public class doSearch extends AsyncTask<Integer, Void, Void> {

        @Override
        protected void onPreExecute() {
            mSwipeRefreshLayout.setRefreshing(true);
            browser.setWebChromeClient(progressBar);

            // A thread search needs the current page to be a thread; otherwise the error is shown
            // and this task is cancelled before it sends anything.
            if (browser.html == null || browser.html.contains("<!-- end: showthread -->") == false) {
                    ErrorHandler errorHandler = new ErrorHandler(SearchThreadActivity.this);
                    errorHandler.displayError("Search error", "Something went wrong. Please wait a while before searching again.");
                    errorHandler.finishOnClick();
                    mSwipeRefreshLayout.setRefreshing(false);
                    browser.removeWebChromeClient(progressBar);
                    // Cancelling here also makes AsyncTask skip onPostExecute, so no results
                    // fragment is built from the old page.
                    cancel(true);
                    return;
            }

            // The escaped query cannot end the single-quoted script string early; the script then
            // clicks the first Search Thread button on the page.
            browser.loadUrl("javascript:document.getElementsByName('keywords')[0].value = '"+ escapeJs(query)+"';document.querySelectorAll('input[value=\"Search Thread\"]')[0].click();");

            browser.html = null;
        }

        @Override
        protected Void doInBackground(Integer...args) {
            try {
                while (browser.html == null) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Document doc = Jsoup.parse(browser.html);
            // currPage takes the URL the browser actually reached, which tells success from
            // failure below.
            currPage = browser.getWebViewUrl();

            mSwipeRefreshLayout.setRefreshing(false);
            browser.removeWebChromeClient(progressBar);

            // Staying on search.php means the site rejected the search; its message is read from
            // the .tborder .trow1 cells.
            if (currPage.equals("https://hackforums.net/search.php")) {
                ErrorHandler errorHandler = new ErrorHandler(SearchThreadActivity.this);
                errorHandler.displayError("Search error", doc.select(".tborder .trow1").text());
                errorHandler.finishOnClick();
                // return the browser to the page shown before the search
                browser.goBack();
            } else {
                try {
                    Bundle args = new Bundle();
                    // Hacking ForumDisplayFragment to use it to list results
                    args.putString("ACTION", "postssearch");
                    tdf = new ForumDisplayFragment();
                    tdf.setArguments(args);
                    setupFragment(tdf);
                } catch (IllegalArgumentException e) { }
            }

        }
    }

    /**
     * Fills and submits the search form that initSearch loaded, then lists the results or shows
     * the site's error like doSearch, but without stepping the browser back.
     */
    public class searchAll extends AsyncTask<Integer, Void, Void> {

        @Override
        protected void onPreExecute() {
            mSwipeRefreshLayout.setRefreshing(true);
            browser.setWebChromeClient(progressBar);

            // The script needs the form page in the browser: it sets keywords, checks postthread
            // and the second showresults radio, and clicks the first element with class button.
            browser.loadUrl("javascript:document.getElementsByName('keywords')[0].value = '"+ escapeJs(query)+"';document.getElementsByName('postthread')[0].checked = 'true';document.getElementsByName('showresults')[1].checked = 'true';document.getElementsByClassName('button')[0].click();");

            browser.html = null;
        }

        @Override
        protected Void doInBackground(Integer...args) {
            try {
                while (browser.html == null) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Document doc = Jsoup.parse(browser.html);
            currPage = browser.getWebViewUrl();

            mSwipeRefreshLayout.setRefreshing(false);
            browser.removeWebChromeClient(progressBar);

            if (currPage.equals("https://hackforums.net/search.php")) {
                ErrorHandler errorHandler = new ErrorHandler(SearchThreadActivity.this);
                errorHandler.displayError("Search error", doc.select(".tborder .trow1").text());
                errorHandler.finishOnClick();
            } else {
                try {
                    Bundle args = new Bundle();
                    // Hacking ForumDisplayFragment to use it to list results
                    args.putString("ACTION", "postssearchall");
                    tdf = new ForumDisplayFragment();
                    tdf.setArguments(args);
                    setupFragment(tdf);
                } catch (IllegalArgumentException e) { }
            }

        }
    }

    /**
     * Loads one more results page for the fragment; it is held in navigationTask rather than
     * tasks, and its own isCancelled checks end it.
     */
    public class navigate extends AsyncTask<Void, Void, Void> {

        private final String url;

        navigate(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            browser.loadUrl("https://hackforums.net/"+url);

            browser.html = null;
        }

        @Override
        protected Void doInBackground(Void...args) {
            try {
                // Checking isCancelled as well as relying on the interrupt stops the wait at the
                // next 100 ms tick after cancel.
                while (browser.html == null && !isCancelled()) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isCancelled()) {return;}

            if (tdf != null && !isCancelled()) {
                currPage = "https://hackforums.net/"+url;

                // The last row is dropped before listThreads runs; onResume treats a last row with
                // id -1 as the marker of an unfinished list.
                tdf.removeThread(tdf.getThreads().size()-1);
                tdf.listThreads();
            }
        }
    }
}
