/*
 * Shows a loading screen while the User CP page for the requested action is fetched, then replaces
 * itself with the screen that edits it. The action string from the arguments picks the page in
 * loadOptions. loadOptions starts the load in HFBrowser, clears browser.html and polls until it is
 * set again. The edit fragments created afterwards read that HTML. The edit screen is pushed with
 * an unnamed back stack entry on top of the "header" entry that brought this fragment in.
 */
package com.quamelio.hfmobile.usercp;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quamelio.hfmobile.HFBrowser;
import com.quamelio.hfmobile.R;
import com.quamelio.hfmobile.settings.TabReorderFragment;

public class ProgressFragment extends Fragment {

    /**
     * Argument key shared by newInstance and onCreate.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private HFBrowser browser;
    private String action;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ProgressFragment() {
    }

    /**
     * Builds a TabReorderFragment with the column count stored under ARG_COLUMN_COUNT.
     */
    @SuppressWarnings("unused")
    public static TabReorderFragment newInstance(int columnCount) {
        TabReorderFragment fragment = new TabReorderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        browser = (HFBrowser)getActivity().getApplicationContext();
        action = getArguments().getString("action");
        // The task starts only on a fresh creation, so a fragment recreated from saved state does
        // not request the page again.
        if (savedInstanceState == null)
            new loadOptions().execute();
        if (getArguments() != null) {
            // getInt gives 0 when the key is absent, as it is in the arguments HeaderFragment
            // builds, so mColumnCount then becomes 0 instead of 1.
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_loading, container, false);
        return view;
    }

    public class loadOptions extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Each action maps to one usercp.php page, and any other action starts no load.
            if (action.equals("status")) browser.loadUrl("https://hackforums.net/usercp.php?action=profile");
            else if (action.equals("avatar")) browser.loadUrl("https://hackforums.net/usercp.php?action=avatar");
            else if (action.equals("username")) browser.loadUrl("https://hackforums.net/usercp.php?action=changename");
            else if (action.equals("password")) browser.loadUrl("https://hackforums.net/usercp.php?action=password");
            else if (action.equals("groups")) browser.loadUrl("https://hackforums.net/usercp.php?action=usergroups");
            // Cleared after the load starts, so the poll waits for the page just requested.
            browser.html = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                while (browser.html == null) Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // getFragmentManager() is null once the fragment is detached, so a user who left
            // during the load gets no screen switch.
            if (getFragmentManager() != null) {
                // replace removes this loading screen. Its unnamed entry sits above "header", so
                // popping "header" inclusively removes both.
                if (action.equals("status")) getFragmentManager().beginTransaction().replace(R.id.frame_settings, new StatusFragment()).addToBackStack(null).commit();
                else if (action.equals("avatar")) getFragmentManager().beginTransaction().replace(R.id.frame_settings, new AvatarFragment()).addToBackStack(null).commit();
                else if (action.equals("username")) getFragmentManager().beginTransaction().replace(R.id.frame_settings, new UsernameFragment()).addToBackStack(null).commit();
                else if (action.equals("password")) getFragmentManager().beginTransaction().replace(R.id.frame_settings, new PasswordFragment()).addToBackStack(null).commit();
                else if (action.equals("groups")) getFragmentManager().beginTransaction().replace(R.id.frame_settings, new GroupsFragment()).addToBackStack(null).commit();
            }
        }
    }

    @Override
    public void onResume() {
        // The title uses the raw action string, so action "avatar" shows "Change avatar".
        super.onResume();
        ((UserCPActivity)getActivity()).getSupportActionBar().setTitle("Change "+action);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((UserCPActivity)getActivity()).getSupportActionBar().setTitle("Change "+action);
    }
}
