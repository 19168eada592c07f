/*
 * Lists every thread stored under the hidden-threads key as a row on a preference screen, and lets
 * the user unhide a thread by tapping its row. onCreate reads the stored list once and builds one
 * row per thread. Each row's click handler removes that thread from storage and then removes the
 * row from the screen. onResume sets the action bar title, so the host activity must be a
 * SettingsActivity.
 */
package com.quamelio.hfmobile.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.quamelio.hfmobile.R;
import com.quamelio.hfmobile.forum.ForumDisplayFragment;
import com.quamelio.hfmobile.utilities.SharedThreadsPreference;

import java.util.List;

public class HiddenThreadsFragment extends PreferenceFragment{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.hthreads_fragment);

        final PreferenceScreen cat = (PreferenceScreen)findPreference("list_hthreads");
        // The same storage object is captured by every row's click handler, so each removal goes
        // through the same key.
        final SharedThreadsPreference sharedThreadsPreference = new SharedThreadsPreference("HIDDEN_THREADS");
        List<ForumDisplayFragment.ForumThread> hiddenThreads = sharedThreadsPreference.getThreads(getActivity());
        // A null list leaves the screen with no rows and only the hint listener below.
        if(hiddenThreads != null){
            for(final ForumDisplayFragment.ForumThread ft : hiddenThreads){
                final Preference hThread = new Preference(getActivity());
                hThread.setTitle(ft.name);
                // The thread id becomes the row key, so each row is tied to the thread it was
                // built from.
                hThread.setKey(String.valueOf(ft.id));
                hThread.setSummary("By " + ft.author + " in " + ft.action);

                hThread.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Storage is updated before the row is removed, so the thread stays
                        // unhidden even if the screen is rebuilt.
                        sharedThreadsPreference.removeThread(getActivity(),ft);
                        cat.removePreference(hThread);
                        return false;
                    }
                });

                cat.addPreference(hThread);
            }
        }

        // Tapping the screen entry itself only shows a hint, because rows are removed by tapping
        // them.
        cat.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Toast.makeText(getActivity(), "Tap thread to remove",Toast.LENGTH_SHORT).show();
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ((SettingsActivity)getActivity()).getSupportActionBar().setTitle("Hidden Threads");
    }
}
