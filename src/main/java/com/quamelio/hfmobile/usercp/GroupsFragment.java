/*
 * Lists the user's usergroups from the groups page held in HFBrowser and lets one be made the
 * display group. Each table row after the two header rows becomes a preference, titled with the
 * group name and summarised with the action text from the same cell. Tapping a group whose action
 * offers to set it relabels the summaries and starts setGroup. setGroup loads that group's link,
 * waits for browser.html to be filled again and reports the result. The saving flag allows one
 * request at a time, and success pops back to the User CP header screen.
 */
package com.quamelio.hfmobile.usercp;

import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.quamelio.hfmobile.HFBrowser;
import com.quamelio.hfmobile.R;
import com.quamelio.hfmobile.utilities.ErrorHandler;

import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class GroupsFragment extends PreferenceFragment {

    private PreferenceScreen cat;
    private HFBrowser browser;
    private boolean saving;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.groups_fragment);
        browser = (HFBrowser) getActivity().getApplicationContext();
        // Only the HTML after the memberof marker comment is parsed, so tables before it are
        // ignored. The page must contain the marker, otherwise index 1 does not exist.
        Document doc = Jsoup.parse(browser.html.split("<!-- start: usercp_usergroups_memberof -->")[1]);
        cat = (PreferenceScreen) findPreference("list_groups");
        Iterator<Element> ite = doc.select(".tborder tbody tr").iterator();
        // The first two rows are taken as the header rows, so the table needs at least two rows
        // before the loop.
        ite.next(); ite.next(); // Get rid of category and labels
        while (ite.hasNext()) {
            Element row = ite.next();
            // A cell such as "Staff (Set as Display Group)" gives name "Staff" and action "Set as
            // Display Group". The cell must contain "(" for the action split to have a second
            // part.
            String cell = row.select("td").first().text();
            String name = cell.split(" \\(")[0];
            String action = cell.split("\\(")[1].split("\\)")[0];
            // The matched href is relative, so the site root is put in front. A row without such a
            // link gives attr() an empty string and leaves only the root.
            String url = "https://hackforums.net/" + row.select("a[href*=\"?action=usergroups&displaygroup=\"]").attr("href");

            Preference group = new Preference(getActivity());
            group.setTitle(name);
            group.setSummary(action);
            group.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Only groups whose action was "Set as Display Group" when the list was built
                    // respond. The saving flag lets one request start at a time.
                    if (!saving && action.equals("Set as Display Group")) {
                        saving = true;
                        // The old display group is relabelled first, so the tapped group ends up as
                        // the only one labelled "Display Group".
                        invalidateGroups();
                        group.setSummary("Display Group");
                        new setGroup(url).execute();
                    }
                    // Returning false leaves the click unconsumed.
                    return false;
                }
            });
            cat.addPreference(group);
        }
    }

    private void invalidateGroups() {
        ListAdapter adapter = cat.getRootAdapter();
        // The root adapter covers every preference on the screen; only the one labelled "Display
        // Group" is relabelled, as that group can be set again.
        for (int idx = 0; idx < adapter.getCount(); ++idx) {
            Object object = adapter.getItem(idx);
            // String.valueOf turns a null summary into "null", so a preference without a summary
            // is skipped instead of failing the comparison.
            if (object instanceof Preference && "Display Group".equals(String.valueOf(((Preference) object).getSummary()))) {
                ((Preference)object).setSummary("Set as Display Group");
            }
        }
    }

    public class setGroup extends AsyncTask<Void, Void, Void> {
        private final String url;

        setGroup(String url) {
            this.url = url;
        }

        @Override
        protected void onPreExecute() {
            browser.loadUrl(url);
            // Cleared after the load starts, so the poll waits for the page this request produces.
            browser.html = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                while (browser.html == null && !isCancelled()) Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            Document doc = Jsoup.parse(browser.html);
            // saving is cleared even when the screen is gone, so the flag does not stay set for
            // later taps.
            saving = false;
            // A screen left before the answer came has no activity to report to.
            if (getActivity() == null) return;
            if (doc.select(".error").size() == 0) {
                Toast.makeText(getActivity(), "Group set!", Toast.LENGTH_SHORT).show();
                getFragmentManager().popBackStack("header", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                ErrorHandler errorHandler = new ErrorHandler(getActivity());
                // Uses the same rule as the other edit screens: the first list item if there is
                // one, else the whole error block.
                String error = doc.select(".error li").isEmpty() ? doc.select(".error").text() : doc.select(".error li").first().text();
                errorHandler.displayError("Error setting group", error);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        ((UserCPActivity)getActivity()).getSupportActionBar().setTitle("Set usergroup");
    }
}
