/*
 * Logs the user out by loading the current page's logout link in the shared application browser.
 * It waits for the next page to arrive, and if that page shows the guest greeting it clears the
 * login state and restarts at the splash screen. The browser's html field carries the result
 * between steps: onPreExecute sets it to null after starting the load, doInBackground polls until
 * it is filled again, and onPostExecute parses it on the UI thread.
 */
package com.quamelio.hfmobile.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.quamelio.hfmobile.HFBrowser;
import com.quamelio.hfmobile.SplashActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class LogoutHandler {

    private Activity mContext;

    private HFBrowser browser;

    public static boolean loggingOut = false;

    /**
     * The context must be an Activity whose application object is an HFBrowser, since both casts
     * are unchecked.
     */
    public LogoutHandler(Context context) {
        this.mContext = (Activity) context;
        browser = (HFBrowser) context.getApplicationContext();
    }

    /**
     * Log out of the forum
     */
    public void logout() {
        Toast.makeText(mContext, "Logging out...", Toast.LENGTH_LONG).show();

        new LogoutHandler.doLogOut().execute();
    }

    public class doLogOut extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Takes the href of the first anchor whose href contains action=logout in the page
            // last stored in browser.html; jsoup's attr gives an empty string when no anchor
            // matches.
            String link = Jsoup.parse(browser.html).select("a[href*=\"action=logout\"]").attr("href");
            browser.loadUrl(link);
            // Nulling the stored page marks it as consumed, so the polling loop waits for the page
            // that the logout load delivers.
            browser.html = null;
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                // Wait until the browser has delivered the page after logout
                while(browser.html == null) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

                Document doc = Jsoup.parse(browser.html);

                // Logout counts as done only when the returned page contains the guest greeting;
                // otherwise no state is changed and the user stays on the current screen.
                if(doc.html().contains("Hello There, Guest!")) {
                    browser.loggedIn = false;
                    loggingOut = false;

                    SharedPreferences sharedPref = mContext.getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("user_id", -1);
                    editor.commit();

                    // The current activity is finished and the splash screen is started, so the
                    // app comes back up logged out.
                    Intent i = new Intent(mContext, SplashActivity.class);
                    mContext.finish();
                    mContext.startActivity(i);
                }
        }
    }
}
