/*
 * Searches the member list by username through HFBrowser. It either shows the results in a
 * SearchMembersFragment or, in feeling-lucky mode, opens the first member's ProfileActivity.
 * onCreate takes query and feeling_lucky from the saved state or the intent, then starts doSearch.
 * doSearch loads the first page of matches sorted by reputation, waits on the static
 * HFBrowser.html, checks for the post-count notice, and takes one of the two paths. navigate loads
 * later pages for the fragment, onPause cancels both tasks, onResume reruns a cancelled search
 * while the progress bar still shows, and onSaveInstanceState keeps the query, mode, return page
 * and fragment.
 */
package com.quamelio.hfmobile.search;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.quamelio.hfmobile.HFBrowser;
import com.quamelio.hfmobile.R;
import com.quamelio.hfmobile.settings.SettingsActivity;
import com.quamelio.hfmobile.userprofile.ProfileActivity;
import com.quamelio.hfmobile.utilities.ErrorHandler;
import com.quamelio.hfmobile.utilities.SearchHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchMembersActivity extends AppCompatActivity {

    private HFBrowser browser;
    private ErrorHandler errorHandler;
    private ProgressBar progressBar;
    public String currPage;
    private String returnToPage;
    private SearchMembersFragment membersFragment;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private String query;
    private boolean feelingLucky;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The thread display layout is reused, so results go into frame_posts and its reply button
        // is hidden below.
        setContentView(R.layout.activity_thread_display);

        browser = (HFBrowser) getApplicationContext();
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorHandler = new ErrorHandler(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // After a restart, the saved bundle supplies query, feeling_lucky and page; the restored
        // fragment is removed because doSearch builds a new one.
        Bundle bundle;
        if(savedInstanceState != null) {
            bundle = savedInstanceState;
            membersFragment = (SearchMembersFragment) getSupportFragmentManager().getFragment(savedInstanceState, "members");
            if (membersFragment != null)
                getSupportFragmentManager().beginTransaction().remove(membersFragment).commitAllowingStateLoss();
        } else {
            bundle = getIntent().getExtras();
        }

        query = bundle.getString("query");
        feelingLucky = bundle.getBoolean("feeling_lucky", false);
        // The browser's current address is used only on the first start; after a restart the
        // browser may already be showing results, so the saved page is used instead.
        returnToPage = savedInstanceState != null ? bundle.getString("page") :
                browser.getWebViewUrl();

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Pulling to refresh is switched off; progress is shown by the progress bar passed to the
        // browser.
        mSwipeRefreshLayout.setEnabled(false);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.newReply);
        fab.hide();

        searchTask = new doSearch();
        searchTask.execute();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("\"" + query + "\" search results");
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        HFBrowser.activityResumed();
        // A search that onPause cancelled leaves the progress bar showing, so it is run again.
        if (searchTask.isCancelled() && progressBar.getVisibility() == View.VISIBLE) {
            searchTask = new doSearch();
            searchTask.execute();
        }

        overridePendingTransition(0, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        HFBrowser.activityPaused();
        // Cancelling sets isCancelled, which onResume checks together with the progress bar's
        // visibility.
        if(navigationTask != null)
            navigationTask.cancel(true);
        if(searchTask != null)
            searchTask.cancel(true);
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        // The browser address is restored before the back press closes the screen; finish is
        // called again afterwards.
        Log.e("asdf", "members -> " + returnToPage);
        browser.setUrl(returnToPage);
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == android.R.id.home) {
            browser.setUrl(returnToPage);
            finish();
        } else if(id == R.id.action_search) {
            SearchHandler searchHandler = new SearchHandler(this);
            searchHandler.displaySearch();
        }
        else if (id == R.id.action_settings) {
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Every exception from the transaction is ignored, so a failed commit simply leaves the
     * results off screen.
     */
    protected void setupFragment(Fragment fragment){
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // might get an exception here
            fragmentTransaction.replace(R.id.frame_posts, fragment);

            fragmentTransaction.commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Takes a path relative to the site root and loads it for the fragment through navigate.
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
                // Polls every 100 ms until HFBrowser.html is set again; cancelling does not end
                // this loop.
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
            // The page is listed only when the task was not cancelled and a results fragment
            // exists.
            if(!isCancelled() && membersFragment != null) {
                currPage = "https://hackforums.net/" + url;
                membersFragment.listMembers();
            }
        }
    }

    public class doSearch extends AsyncTask<Integer, Void, Void> {

        @Override
        protected void onPreExecute() {
            browser.setWebChromeClient(progressBar);
            // encode the query so it stays a single URL parameter
            String encodedQuery;
            try {
                encodedQuery = URLEncoder.encode(String.valueOf(query), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                encodedQuery = query;
            }
            browser.loadUrl("https://hackforums.net/memberlist.php?username=" + encodedQuery +
                    "&sort=reputation&page=1");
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
            // The page carries a fixed notice when the account has too few posts, and that text is
            // matched exactly.
            if (HFBrowser.html.contains("Sorry we require 50 posts in order to view memberlist.")) {
                browser.removeWebChromeClient(progressBar);
                errorHandler.displayError("Error doing search", "You need 50 posts before you can search the memberlist.");
                errorHandler.finishOnClick();
            } else if (feelingLucky) {
                Document doc = Jsoup.parse(HFBrowser.html);
                // Takes the row at index 2 of the last .tborder table, the first member; a table
                // with no member link reports that nobody was found.
                Element wrapper = doc.select(".tborder").last();
                Elements rows = wrapper.select("tbody tr");
                if (rows.select("a[href*=\"action=profile\"]").isEmpty()) {
                    browser.removeWebChromeClient(progressBar);
                    errorHandler.displayError("Error doing search", "No members were found.");
                    errorHandler.finishOnClick();
                    return;
                }
                // Index 2 is the third row of the table.
                Element row = rows.get(2);
                Elements name = row.select("a[href*=\"action=profile\"]");
                // The uid is whatever follows "uid=" in the link, so an href ending in uid=123
                // gives 123; a non-numeric rest throws NumberFormatException.
                int uid = Integer.parseInt(name.attr("href").split("uid=")[1]);

                Intent i = new Intent(SearchMembersActivity.this, ProfileActivity.class);
                i.putExtra("USER_ID", uid);
                i.putExtra("ACTION", "");

                browser.removeWebChromeClient(progressBar);
                // finish comes before startActivity, so leaving the profile does not return to
                // this screen.
                finish();

                startActivity(i);
            } else {
                try {
                    // Stored so the fragment and later pages can see which results page is loaded.
                    currPage = browser.getWebViewUrl();

                    Bundle args = new Bundle();
                    membersFragment = new SearchMembersFragment();
                    membersFragment.setArguments(args);
                    setupFragment(membersFragment);
                    browser.removeWebChromeClient(progressBar);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The values are read again from the intent rather than from the fields. The saved "page"
        // is the one to return to, as recorded when the search started.
        query = getIntent().getStringExtra("query");
        feelingLucky = getIntent().getBooleanExtra("feeling_lucky", false);

        savedInstanceState.putString("query", query);
        savedInstanceState.putBoolean("feeling_lucky", feelingLucky);
        savedInstanceState.putString("page", returnToPage);

        try {
            // putFragment throws IllegalStateException when the fragment is not attached; nothing
            // is saved in that case, nor before the results fragment exists.
            if (membersFragment != null)
                getSupportFragmentManager().putFragment(savedInstanceState, "members", membersFragment);
        } catch (IllegalStateException ignored){
        }
    }

    private navigate navigationTask;
    private doSearch searchTask;
}
