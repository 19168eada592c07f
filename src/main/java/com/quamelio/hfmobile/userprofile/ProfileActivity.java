/*
 * Loads a member's profile page through the shared browser and fills the name, title, posts and
 * reputation views from its HTML. onCreate reads USER_ID and starts a loadProfile task, kept in a
 * field so onDestroy can cancel it. The task requests the page, waits on a background thread for
 * HFBrowser.html to be filled, and then parses it. A page with no .largetext element is shown as
 * an error dialog that closes the screen when clicked.
 */
package com.quamelio.hfmobile.userprofile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quamelio.hfmobile.HFBrowser;
import com.quamelio.hfmobile.R;
import com.quamelio.hfmobile.utilities.ErrorHandler;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Shows a member's profile page: name, user title, posts and reputation.
 */
public class ProfileActivity extends AppCompatActivity {
    private HFBrowser browser;
    private ErrorHandler errorHandler;
    private ProgressBar progressBar;
    /**
     * -1 when the intent has no USER_ID, in which case the request goes out with uid=-1.
     */
    private int userId;
    /**
     * Kept only so onDestroy can cancel it.
     */
    private loadProfile profileTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        browser = (HFBrowser) getApplicationContext();
        errorHandler = new ErrorHandler(this);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Profile");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        userId = getIntent().getIntExtra("USER_ID", -1);

        profileTask = new loadProfile();
        profileTask.execute();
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
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling with interruption ends the polling sleep, and a cancelled AsyncTask runs
        // onCancelled instead of onPostExecute, so a destroyed screen's views are not filled.
        profileTask.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen but still falls through to the superclass result.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public class loadProfile extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            browser.setWebChromeClient(progressBar);
            browser.loadUrl("https://hackforums.net/member.php?action=profile&uid=" + userId);
            // Cleared after the request starts; doInBackground waits for it to be non-null again.
            HFBrowser.html = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Polls every 100 ms with no time limit.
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
            browser.removeWebChromeClient(progressBar);
            Document doc = Jsoup.parse(HFBrowser.html);
            // The first .largetext element is taken as the member name.
            Element name = doc.select(".largetext").first();
            // Without a name the page is the forum's error page.
            if (name == null) {
                // The message is the joined text of the .tborder .trow1 cells, shown under the
                // title "Error".
                errorHandler.displayError("Error", doc.select(".tborder .trow1").text());
                // Closes the screen once the dialog is clicked; the return leaves the profile
                // views unfilled.
                errorHandler.finishOnClick();
                return;
            }
            ((TextView) findViewById(R.id.profileName)).setText(name.text());
            ((TextView) findViewById(R.id.profileTitle)).setText(doc.select(".usertitle").text());
            // The toolbar title changes from "Profile" to the member name only when a name was
            // found.
            getSupportActionBar().setTitle(name.text());

            // Rows of the profile table read "label | value".
            for (Element row : doc.select(".tborder tr")) {
                Elements cells = row.select("td");
                // Only two-cell rows are read, and labels match by substring, so a later row
                // matching the same word overwrites an earlier one. Example: cells "Reputation:"
                // and "250" give "Reputation: 250".
                if (cells.size() == 2) {
                    String label = cells.get(0).text();
                    if (label.contains("Posts")) {
                        ((TextView) findViewById(R.id.profilePosts)).setText("Posts: " + cells.get(1).text());
                    } else if (label.contains("Reputation")) {
                        ((TextView) findViewById(R.id.profileReputation)).setText("Reputation: " + cells.get(1).text());
                    }
                }
            }
        }
    }
}
