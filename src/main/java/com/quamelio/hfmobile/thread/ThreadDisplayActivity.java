/*
 * Loads one page of a thread into the app's shared browser and lists its posts as text rows.
 * onCreate builds the page address from the intent extras and starts a loadThread task, and each
 * swipe-to-refresh starts another. The task points the browser at the address, clears the shared
 * HFBrowser.html, and waits on a background thread until it is filled again. It then parses the
 * div.post elements into the adapter. The result handed back to the caller and the browser's step
 * back both happen in finish, which Up and Back call.
 */
package com.quamelio.hfmobile.thread;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quamelio.hfmobile.HFBrowser;
import com.quamelio.hfmobile.R;
import com.quamelio.hfmobile.settings.SettingsActivity;
import com.quamelio.hfmobile.utilities.SearchHandler;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Shows one page of a thread: the page holding POST_ID, else the last page (PAGE -1), else page PAGE.
 */
public class ThreadDisplayActivity extends AppCompatActivity {
    /**
     * The application object, cast here; finish steps its page history back once.
     */
    private HFBrowser browser;
    private ProgressBar progressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Backs the list built in onCreate, with one entry per post: author text, a newline, then the
     * post text.
     */
    private ArrayAdapter<String> posts;
    /**
     * Stays -1 when the intent carries no THREAD_ID, and that -1 is still returned as the result
     * from finish.
     */
    private int threadId;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thread_display);
        browser = (HFBrowser) getApplicationContext();

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getIntent().getStringExtra("THREAD_NAME"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.newReply).setVisibility(View.GONE);

        threadId = getIntent().getIntExtra("THREAD_ID", -1);
        // Precedence is a POST_ID other than -1 first, then PAGE -1 for the last post, then the
        // numbered page, which defaults to 1. Example: THREAD_ID 7, no POST_ID and PAGE 3 give
        // tid=7&page=3.
        int postId = getIntent().getIntExtra("POST_ID", -1);
        int page = getIntent().getIntExtra("PAGE", 1);
        if (postId != -1) {
            url = "https://hackforums.net/showthread.php?pid=" + postId;
        } else if (page == -1) {
            url = "https://hackforums.net/showthread.php?tid=" + threadId + "&action=lastpost";
        } else {
            url = "https://hackforums.net/showthread.php?tid=" + threadId + "&page=" + page;
        }

        posts = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(posts);
        ((FrameLayout) findViewById(R.id.frame_posts)).addView(list);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new loadThread().execute();
            }
        });
        // Refreshes reuse the same url, so a screen opened by pid or lastpost reloads that same
        // address.
        new loadThread().execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        HFBrowser.activityResumed();
    }

    @Override
    public void onPause() {
        super.onPause();
        HFBrowser.activityPaused();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_search) {
            new SearchHandler(this).displaySearch();
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        // Every item, handled ones included, still falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Skips the default Back handling so the result and the browser step back in finish run.
        finish();
    }

    @Override
    public void finish() {
        // Up and Back both end here; the list marks the thread read, and the shared browser
        // goes back to the page the screen under this one left in it.
        setResult(RESULT_OK, new Intent().putExtra("fromThread", threadId));
        // goBack runs once per finish call, before the activity itself ends.
        browser.goBack();
        super.finish();
    }

    /**
     * An AsyncTask instance can run only once, so every load and refresh creates a new loadThread.
     */
    public class loadThread extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            mSwipeRefreshLayout.setRefreshing(true);
            browser.setWebChromeClient(progressBar);
            browser.loadUrl(url);
            // Cleared after the request is issued; doInBackground polls until it is non-null
            // again.
            HFBrowser.html = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Polls every 100 ms with no time limit; an interrupt is printed and ends the
                // wait.
                while (HFBrowser.html == null) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            browser.removeWebChromeClient(progressBar);
            mSwipeRefreshLayout.setRefreshing(false);
            // Clears rather than appends, so a refresh shows only the freshly loaded page.
            posts.clear();
            for (Element post : Jsoup.parse(HFBrowser.html).select("div.post")) {
                // Each div.post gives one row: the text of its .author_information links, a
                // newline, then its .post_body text. A page with no div.post leaves the list
                // empty.
                posts.add(post.select(".author_information a").text() + "\n" + post.select(".post_body").text());
            }
        }
    }
}
