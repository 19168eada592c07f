/*
 * Lets the user change the forum avatar by URL. The current URL is read from the avatar page HTML
 * already held in the shared HFBrowser, and the user edits it in a preference. Saving fills the
 * page's avatar field and clicks its submit button through injected JavaScript. The doSave task
 * then polls browser.html until the response page arrives and reports success or the page's error.
 * The saving flag stops a second save while one runs, and success pops back to the User CP header
 * screen.
 */
package com.quamelio.hfmobile.usercp;

import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.quamelio.hfmobile.HFBrowser;
import com.quamelio.hfmobile.R;
import com.quamelio.hfmobile.utilities.ErrorHandler;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class AvatarFragment extends PreferenceFragment {

    private EditTextPreference fromUrl;
    private Preference fromFile;
    private HFBrowser browser;
    private String oldUrl;
    private boolean saving;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        addPreferencesFromResource(R.xml.usercp_avatar);
        fromUrl = (EditTextPreference) findPreference("avatarUrl");
        fromFile = findPreference("avatarFile");
        // The file option stays disabled, so a URL is the only way to set an avatar here.
        fromFile.setEnabled(false);
        browser = (HFBrowser) getActivity().getApplicationContext();
        // browser.html must hold the avatar page when this runs, and ProgressFragment loads it
        // before creating this fragment. Jsoup's val() on an empty selection gives an empty
        // string, so oldUrl is not null here.
        oldUrl = Jsoup.parse(browser.html).select("input[name=\"avatarurl\"]").val();
        fromUrl.setText(oldUrl);
        fromUrl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Summary and text are updated only for a value that differs from the loaded URL;
                // returning true lets the preference keep the new value either way.
                if (!newValue.toString().equals(oldUrl)) {
                    fromUrl.setSummary(newValue.toString());
                    fromUrl.setText(newValue.toString());
                }
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ((UserCPActivity)getActivity()).getSupportActionBar().setTitle("Change avatar");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Taps while a save is running are ignored until onPostExecute clears saving.
        if (item.getItemId() == R.id.action_save && saving == false) {
            // An unchanged URL needs no request, so the screen just reports success and leaves.
            if (!oldUrl.equals(fromUrl.getText())) {
                Toast.makeText(getActivity(), "Saving changes...", Toast.LENGTH_SHORT).show();
                saving = true;
                new doSave().execute();
            } else {
                Toast.makeText(getActivity(), "Changes saved!", Toast.LENGTH_SHORT).show();
                // Popping the entry named "header" inclusively removes the progress and edit
                // screens pushed by HeaderFragment and ProgressFragment, returning to the User CP
                // list.
                getFragmentManager().popBackStack("header", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
        return true;
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        if (value == null) return null;
        // Backslashes are doubled before quotes are escaped, because the reverse order would
        // double the backslash just added. For example, a'b becomes a\'b and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public class doSave extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            String url = fromUrl.getText();
            if (!url.startsWith("http://") && !url.startsWith("https://")) url = "http://" + url;
            Log.e("asdf", "url:" + url);
            browser.loadUrl("javascript:document.getElementsByName('avatarurl')[0].value='" + escapeJs(url) + "';document.querySelectorAll('input[value=\"Change Avatar\"]')[0].click();");
            // The old HTML is cleared just after the load starts, so the poll waits for the
            // response page instead of returning on the avatar page already held.
            browser.html = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Polls every 100 ms until browser.html is non-null again, with no timeout.
            try {
                while (browser.html == null) Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            Document doc = Jsoup.parse(browser.html);
            // saving is cleared before the activity check, so the flag is reset even when this
            // screen was left.
            saving = false;
            // A screen left before the answer came has no activity to report to.
            if (getActivity() == null) return;
            if (doc.select(".error").size() == 0) {
                Toast.makeText(getActivity(), "Avatar set!", Toast.LENGTH_SHORT).show();
                getFragmentManager().popBackStack("header", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                ErrorHandler errorHandler = new ErrorHandler(getActivity());
                // When the error block holds a list, only the first item's text is shown;
                // otherwise the whole .error text is shown.
                String error = doc.select(".error li").isEmpty() ? doc.select(".error").text() : doc.select(".error li").first().text();
                errorHandler.displayError("Error setting avatar", error);
            }
        }
    }
}
