/*
 * Builds the User CP menu from a preference resource and wires each entry to its screen. The
 * signature entry opens EditorActivity directly. The other five push a ProgressFragment that loads
 * the matching page and then swaps itself for the edit screen. Each push goes on the back stack
 * under the name "header", which is the name the edit screens pop back to after a save.
 */
package com.quamelio.hfmobile.usercp;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.quamelio.hfmobile.EditorActivity;
import com.quamelio.hfmobile.R;

public class HeaderFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.usercp);
        // Each key must exist in R.xml.usercp, or findPreference gives null and the listener setup
        // below cannot run.
        Preference status = findPreference("status");
        Preference avatar = findPreference("avatar");
        Preference signature = findPreference("signature");
        Preference username = findPreference("name");
        Preference password = findPreference("password");
        Preference groups = findPreference("groups");

        status.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                loadProgress("status");
                return false;
            }
        });
        avatar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                loadProgress("avatar");
                return false;
            }
        });
        signature.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), EditorActivity.class);
                // EditorActivity receives the mode through the ACTION extra instead of going
                // through ProgressFragment.
                i.putExtra("ACTION", "signature");
                startActivity(i);
                return false;
            }
        });
        username.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The preference keyed "name" sends "username", which is the action
                // ProgressFragment maps to the name-change page.
                loadProgress("username");
                return false;
            }
        });
        password.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                loadProgress("password");
                return false;
            }
        });
        groups.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                loadProgress("groups");
                return false;
            }
        });
    }

    /**
     * action must be status, avatar, username, password or groups, the values ProgressFragment
     * turns into pages and edit screens.
     */
    private void loadProgress(String action) {
        Fragment mProgressFragment = new ProgressFragment();
        Bundle args = new Bundle();
        args.putString("action", action);
        mProgressFragment.setArguments(args);
        // replace swaps out this list, and the back stack entry named "header" lets Back, or
        // popBackStack("header", POP_BACK_STACK_INCLUSIVE), bring it back.
        getFragmentManager().beginTransaction().replace(R.id.frame_settings, mProgressFragment).addToBackStack("header").commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((UserCPActivity)getActivity()).getSupportActionBar().setTitle("User CP");
    }
}
