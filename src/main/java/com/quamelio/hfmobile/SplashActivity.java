/*
 * Chooses between a login form and the member's home list by loading the forum's front page in the
 * shared browser and checking the returned HTML for a greeting. Each page load goes through
 * loadPage. Its onPreExecute starts the load and clears HFBrowser.html, doInBackground polls until
 * the browser's callback fills it again, and onPostExecute either submits the login form through a
 * javascript: URL or passes the page to showPage. showPage stores the member's id and name in the
 * "sharedPrefs" preferences, switches the screen to the tab list and rebuilds the menu.
 */
package com.quamelio.hfmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quamelio.hfmobile.settings.SettingsActivity;
import com.quamelio.hfmobile.usercp.UserCPActivity;
import com.quamelio.hfmobile.utilities.ErrorHandler;
import com.quamelio.hfmobile.utilities.LogoutHandler;
import com.quamelio.hfmobile.utilities.MemberSearchHandler;
import com.quamelio.hfmobile.utilities.SearchHandler;
import com.quamelio.hfmobile.utilities.SharedTabPreference;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start screen: loads the front page, shows a login form to a guest and the home list of tabs
 * to a member.
 */
public class SplashActivity extends AppCompatActivity {
    /**
     * Shared application object; its static html field is how a finished page's HTML reaches this
     * screen.
     */
    private HFBrowser browser;
    private ProgressBar progressBar;
    private View loginForm;
    private EditText username;
    private EditText password;
    private ListView homeList;
    /**
     * Tab names in display order; list positions index straight into it.
     */
    private ArrayList<String> tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        browser = (HFBrowser) getApplicationContext();

        //ui
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        loginForm = findViewById(R.id.loginForm);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        homeList = (ListView) findViewById(R.id.listHome);
        homeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position matches an index in tabs because updateTabs builds the adapter from
                // that same list.
                openTab(tabs.get(position));
            }
        });
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login takes two loads: this one fetches the login page, and its onPostExecute
                // starts the second, which fills and submits the form.
                new loadPage("https://hackforums.net/member.php?action=login", true).execute();
            }
        });

        // Front page first; showPage decides from its HTML whether a session already exists.
        new loadPage("https://hackforums.net/index.php", false).execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        HFBrowser.activityResumed();
        // The tabs may have been reordered, and the name changed in the user CP, meanwhile.
        if (browser.loggedIn) {
            // Reads the name that showPage saved; it is empty if none was stored.
            getSupportActionBar().setSubtitle(getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).getString("username", ""));
            updateTabs();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        HFBrowser.activityPaused();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Log out is offered only to a member.
        if (browser.loggedIn) {
            getMenuInflater().inflate(R.menu.home, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_logout) {
            new LogoutHandler(this).logout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes the typed name and password fit inside the single-quoted strings of the login
     * javascript: URL, so a quote becomes \' and a newline becomes \n.
     */
    private static String escapeJs(String text) {
        // Backslashes are doubled first so the escapes added afterwards are not doubled again.
        return text.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    private void updateTabs() {
        SharedTabPreference sharedTabPreference = new SharedTabPreference();
        // getTabs returns null until tabs have been saved once.
        tabs = sharedTabPreference.getTabs(this);
        // The first run saves the default tabs, so the settings can reorder them.
        if (tabs == null) {
            tabs = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.tabs)));
            sharedTabPreference.saveTabs(this, tabs);
        }
        homeList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, tabs));
    }

    private void openTab(String tab) {
        // Names are matched exactly, so a tab with any other name opens nothing.
        if (tab.equals("New Posts")) {
            startActivity(new Intent(this, NewPostsActivity.class));
        } else if (tab.equals("Search Threads")) {
            new SearchHandler(this).displaySearch(-1);
        } else if (tab.equals("Search Members")) {
            new MemberSearchHandler(this).displaySearch();
        } else if (tab.equals("User CP")) {
            startActivity(new Intent(this, UserCPActivity.class));
        } else if (tab.equals("Settings")) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
    }

    private void showPage() {
        Document doc = Jsoup.parse(HFBrowser.html);
        // The greeting only appears for a logged-in member, so it serves as the login test.
        if (doc.html().contains("Welcome back")) {
            // The header links the member's profile: member.php?action=profile&uid=U
            Element profile = doc.select("a[href*=\"action=profile\"]").first();
            String href = profile.attr("href");
            SharedPreferences.Editor editor = getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE).edit();
            // For href "member.php?action=profile&uid=7", indexOf("uid=") + 4 points just past the
            // '=', so 7 is stored; parseInt needs the uid to be the last thing in the href.
            editor.putInt("user_id", Integer.parseInt(href.substring(href.indexOf("uid=") + 4)));
            editor.putString("username", profile.text());
            // commit writes the preferences before it returns, unlike apply.
            editor.commit();
            // onCreateOptionsMenu and onResume read this flag.
            browser.loggedIn = true;

            getSupportActionBar().setSubtitle(profile.text());
            loginForm.setVisibility(View.GONE);
            homeList.setVisibility(View.VISIBLE);
            updateTabs();
            // Re-runs onCreateOptionsMenu, which now inflates the logout menu because loggedIn is
            // set.
            invalidateOptionsMenu();
        } else {
            // Shown to a guest and after a failed login; the home list stays hidden.
            loginForm.setVisibility(View.VISIBLE);
            // A wrong name or password brings the login form back with the forum's message.
            Element error = doc.select(".error li").first();
            if (error != null) {
                new ErrorHandler(this).displayError("Login failed", error.text());
            }
        }
    }

    /**
     * One page load: it starts the load, waits off the main thread until HFBrowser.html is filled,
     * then acts on the result on the main thread. The login flag marks the load of the login page,
     * whose form still has to be filled in.
     */
    public class loadPage extends AsyncTask<Void, Void, Void> {
        private final String url;
        private final boolean login;

        loadPage(String url, boolean login) {
            this.url = url;
            this.login = login;
        }

        @Override
        protected void onPreExecute() {
            browser.setWebChromeClient(progressBar);
            browser.loadUrl(url);
            // Cleared on the main thread after loadUrl; the page-finished callback that sets it
            // also runs on the main thread, so the wait below waits for the new page instead of
            // ending on the old HTML.
            HFBrowser.html = null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Polls every 100 ms until the callback stores the page's HTML.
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
            // The follow-up load is started with login false, so the page returned after the form
            // is submitted goes to showPage.
            if (login) {
                // The login page is here: fill its form and submit it; the page after it decides.
                new loadPage("javascript:document.getElementsByName('username')[0].value='"
                        + escapeJs(username.getText().toString())
                        + "';document.getElementsByName('password')[0].value='"
                        + escapeJs(password.getText().toString())
                        + "';document.getElementsByName('password')[0].form.querySelector('[type=\"submit\"]').click();",
                        false).execute();
            } else {
                showPage();
            }
        }
    }
}
