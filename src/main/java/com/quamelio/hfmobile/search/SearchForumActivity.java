/*
 * Runs a forum search through the shared HFBrowser and shows the results in a
 * ForumDisplayFragment. onCreate starts initSearch, which loads the search form and waits for
 * HFBrowser.html. Its onPostExecute then starts doSearch, which fills in the keyword and forum
 * fields by script, submits the form, and either reports an error or attaches the results
 * fragment. All three AsyncTasks share the static HFBrowser.html slot: each clears it and polls
 * until it is set again. onPause cancels every task, and onResume restarts or continues the
 * loading; a thread opened with request code 2 comes back through onActivityResult, which marks it
 * read.
 */
package com.quamelio.hfmobile.search;

import android.app.Activity;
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

import com.quamelio.hfmobile.HFBrowser;
import com.quamelio.hfmobile.R;
import com.quamelio.hfmobile.forum.ForumDisplayFragment;
import com.quamelio.hfmobile.settings.SettingsActivity;
import com.quamelio.hfmobile.thread.ThreadDisplayActivity;
import com.quamelio.hfmobile.utilities.ErrorHandler;
import com.quamelio.hfmobile.utilities.SearchHandler;
import com.quamelio.hfmobile.utilities.SharedThreadsPreference;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Implementing OnForumInteractionListener lets the results fragment report taps back to
 * onListFragmentInteraction.
 */
public class SearchForumActivity extends AppCompatActivity implements ForumDisplayFragment.OnForumInteractionListener {

    private HFBrowser browser;
    private SharedPreferences preferences;
    private ProgressBar progressBar;
    /**
     * Address of the results page on screen, set from the browser after doSearch and by navigate,
     * and passed as FORUM_PAGE when a thread opens.
     */
    public String currPage;
    /**
     * The browser's address when this screen opened; up and back put it back into the browser so
     * the previous screen finds its page.
     */
    private String returnToPage;
    /**
     * Stays null until doSearch succeeds; updateList and onResume cope with that.
     */
    private ForumDisplayFragment tdf;

    /**
     * Forum id written into the forums[] field, kept as text so it can also hold "all".
     */
    private String fid;
    private String query;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_display);

        browser = (HFBrowser) getApplicationContext();
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // For example, an intent with fid 7 gives "7", and one with no fid falls back to -1 and
        // becomes "all".
        int fid = getIntent().getIntExtra("fid", -1);
        if(fid == -1)
            this.fid = "all";
        else
            this.fid = String.valueOf(fid);
        query = getIntent().getStringExtra("query");
        // This is read before initSearch runs below, because execute runs its onPreExecute at once
        // and that points the browser at the search form.
        returnToPage = browser.getWebViewUrl();

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Pulling to refresh is off; the spinner only shows that a search is busy, and onResume
        // reads isRefreshing to spot a search that was cut short.
        mSwipeRefreshLayout.setEnabled(false);

        initSearchTask = new initSearch();
        initSearchTask.execute();

        // Quotes are stripped from the query, so the query say "hi" gives the title "say hi"
        // search results, wrapped in one pair of quotes.
        getSupportActionBar().setTitle("\"" + query.replace("\"", "") + "\" search results");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The defaults are loaded first so that "save_threads" has a value when onActivityResult
        // reads it, with true as its fallback.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the one onListFragmentInteraction uses, so only returns from
        // ThreadDisplayActivity are handled, and the fromThread id is matched against every listed
        // thread.
        if (requestCode == 2) {
            if(resultCode == Activity.RESULT_OK){
                SharedThreadsPreference sharedThreadsPreference = new SharedThreadsPreference("READ_THREADS");
                int returnThreadId = data.getIntExtra("fromThread", -1);
                if(returnThreadId != -1){
                    List<ForumDisplayFragment.ForumThread> clonedThreads = tdf.getThreads();
                    for(int i = 0; i < clonedThreads.size(); i++) {
                        ForumDisplayFragment.ForumThread t = clonedThreads.get(i);
                        if (t.id == returnThreadId) {
                            // The icon address is rewritten to its read form: any "new" is
                            // removed, or the one dotted-folder address becomes the plain folder
                            // address, and other icons are left alone.
                            if (t.icon.contains("new")) {
                                t.icon = t.icon.replace("new", "");
                            } else if (t.icon.equals("https://hackforums.net/images/modern_bl/dot_folder.gif")) {
                                t.icon = "https://hackforums.net/images/modern_bl/folder.gif";
                            }
                            tdf.setThread(i, t);
                            // With save_threads on, which is the default, a ForumThread built from
                            // t with mChildrenList set to null is added to READ_THREADS, and the
                            // displayed entry keeps its children.
                            boolean saveHistory = preferences.getBoolean("save_threads", true);
                            if (saveHistory) {
                                ForumDisplayFragment.ForumThread secondClone = new ForumDisplayFragment.ForumThread(t);
                                secondClone.mChildrenList = null;
                                sharedThreadsPreference.addThread(this, secondClone);
                            }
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
        // The list is refreshed first, since tdf may hold changes made while the screen was
        // hidden.
        this.updateList();
        // A search that onPause cancelled leaves the spinner running, so it is run again.
        if (initSearchTask.isCancelled() && mSwipeRefreshLayout.isRefreshing()) {
            initSearchTask = new initSearch();
            initSearchTask.execute();
        } else if(tdf != null) {
            if (tdf.getThreads() == null || tdf.getThreads().isEmpty()) {
                initSearchTask = new initSearch();
                initSearchTask.execute();
            } else {
                if (tdf.getThread(tdf.getThreads().size() - 1).id == -1) {
                    if (tdf.getThreads().size() == 1) {
                        initSearchTask = new initSearch();
                        initSearchTask.execute();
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
        // Cancelling makes isCancelled true, which onResume checks together with the spinner to
        // start the search again.
        if(navigationTask != null)
            navigationTask.cancel(true);
        if(initSearchTask != null)
            initSearchTask.cancel(true);
        if(searchTask != null)
            searchTask.cancel(true);
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            Log.e("asdf", "search -> " + returnToPage);
            browser.setUrl(returnToPage);
            finish();
        } else if (id == R.id.action_search) {
            new SearchHandler(this).displaySearch(-1);
        } else if (id == R.id.action_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.e("asdf", "search -> " + returnToPage);
        browser.setUrl(returnToPage);
    }

    /**
     * The catch swallows the failure when tdf or its views do not exist yet, as when onResume runs
     * before any results.
     */
    public void updateList() {
        try {
            tdf.mAdapter.notifyDataSetChanged();
            tdf.v.invalidate();
        } catch(Exception e) {
        }
    }

    @Override
    public void onListFragmentInteraction(ForumDisplayFragment.ForumThread t, boolean lastpost) {
        // A page load that is still running is cancelled before leaving, and the fragment's
        // loading flag is cleared.
        if(navigationTask != null) {
            navigationTask.cancel(true);
            tdf.setLoading(false);
        }

        Intent i = new Intent(this, ThreadDisplayActivity.class);
        i.putExtra("THREAD_ID", t.getId());
        i.putExtra("THREAD_NAME", t.getName());
        i.putExtra("POST_ID", -1);
        i.putExtra("FORUM_PAGE", currPage);
        // PAGE is -1 when lastpost is requested and 1 otherwise.
        if(lastpost)
            i.putExtra("PAGE", -1);
        else
            i.putExtra("PAGE", 1);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(i, 2);
        overridePendingTransition(0, 0);
    }

    /**
     * Any IllegalStateException from the transaction, such as committing after the state has been
     * saved, is ignored, and the results are then not shown.
     */
    protected void setupFragment(Fragment fragment){
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // might get an exception here
            fragmentTransaction.replace(R.id.frame_threads, fragment);

            fragmentTransaction.commit();
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Takes a path relative to the site root and starts navigate to load it.
     */
    public void nextPage(String url){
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
            browser.loadUrl("https://hackforums.net/" + url);
            HFBrowser.html = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Polls every 100 ms; cancelling ends the wait early, and onPostExecute then
                // leaves the list alone.
                while (HFBrowser.html == null && !isCancelled()) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void v) {
            if(!isCancelled() && tdf != null) {
                currPage = "https://hackforums.net/" + url;
                // Removes the last entry, then calls listThreads for the loaded page.
                tdf.removeThread(tdf.getThreads().size() - 1);
                tdf.listThreads();
            }
        }
    }

    public class doSearch extends AsyncTask<Integer, Void, Void> {

        @Override
        protected void onPreExecute() {
            mSwipeRefreshLayout.setRefreshing(true);
            browser.setWebChromeClient(progressBar);
            // escape the query so it stays inside the JavaScript string literal
            String escapedQuery = query.replace("\\", "\\\\").replace("'", "\\'");
            // Sets the first keywords field and the first forums[] field, then clicks the first
            // element with class button, so the page must already be the search form.
            browser.loadUrl(
                    "javascript:document.getElementsByName('keywords')[0].value = '" + escapedQuery + "';" +
                    "document.getElementsByName('forums[]')[0].value='" +  fid + "';" +
                    "document.getElementsByClassName('button')[0].click();"
            );
            HFBrowser.html = null;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                while (HFBrowser.html == null) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void v) {
            // currPage is read only after the wait, so it is the address the form submission led
            // to.
            Document doc = Jsoup.parse(HFBrowser.html);
            currPage = browser.getWebViewUrl();
            mSwipeRefreshLayout.setRefreshing(false);
            browser.removeWebChromeClient(progressBar);
            // Still being on the search form after submitting counts as an error; the text of the
            // .tborder .trow1 cells is shown, and then finishOnClick is set.
            if(currPage.equals("https://hackforums.net/search.php")) {
                ErrorHandler errorHandler = new ErrorHandler(SearchForumActivity.this);
                errorHandler.displayError("Search error", doc.select(".tborder .trow1").text());
                errorHandler.finishOnClick();
            } else {
                try {
                    Bundle args = new Bundle();
                    args.putString("ACTION", "forumsearch");
                    tdf = new ForumDisplayFragment();
                    tdf.setArguments(args);
                    setupFragment(tdf);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    /**
     * Loads the search form first so that doSearch's script finds its fields, and its
     * onPostExecute chains straight into doSearch.
     */
    public class initSearch extends AsyncTask<Integer, Void, Void> {

        @Override
        protected void onPreExecute() {
            mSwipeRefreshLayout.setRefreshing(true);
            browser.setWebChromeClient(progressBar);
            browser.loadUrl("https://hackforums.net/search.php");
            HFBrowser.html = null;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                while (HFBrowser.html == null) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void v) {
            searchTask = new doSearch();
            searchTask.execute();
        }
    }

    /**
     * Each task handle is replaced when a new task starts, so onPause cancels only the latest one.
     */
    private navigate navigationTask;
    private doSearch searchTask;
    private initSearch initSearchTask;
}
