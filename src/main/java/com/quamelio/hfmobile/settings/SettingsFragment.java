/*
 * Builds the main settings screen and wires its entries. Some entries open sub-screens in the same
 * frame, and others open activities or a store page. Three message-check preferences are kept
 * consistent with each other: the enable checkbox, the check-on choice and the frequency. A change
 * to one rewrites the other two, so "Never" always pairs with a disabled frequency of "0". A
 * handler and runnable share a tap counter that opens a hidden screen after five quick taps on the
 * version entry.
 */
package com.quamelio.hfmobile.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.quamelio.hfmobile.LightboxActivity;
import com.quamelio.hfmobile.R;
import com.quamelio.hfmobile.userprofile.ProfileActivity;

public class SettingsFragment extends PreferenceFragment {
    /**
     * Counts taps on the version entry; the runnable resets it to zero, and the handler schedules
     * that reset.
     */
    private int count;
    private Handler handler;
    private Runnable mRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Resets the tap counter one second after the last tap
        handler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                count = 0;
            }
        };

        addPreferencesFromResource(R.xml.preferences);
        // These two preferences are captured by the listeners below, which read and rewrite each
        // other's values.
        final ListPreference checkOn = (ListPreference) findPreference("check_on");
        final ListPreference frequency = (ListPreference) findPreference("pm_frequency");

        CheckBoxPreference pref = (CheckBoxPreference) findPreference("pm_enabled");
        Preference hthreads = findPreference("edit_hthreads");
        Preference tabs = findPreference("edit_tabs");
        Preference quamelio = findPreference("author");
        Preference version = findPreference("app_version");
        Preference rate = findPreference("rate_app");

        // Replaces the settings list in the same frame and adds the swap to the back stack, so
        // Back returns to this screen.
        hthreads.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getFragmentManager().beginTransaction().replace(R.id.frame_settings,new HiddenThreadsFragment()).addToBackStack(null).commit();
                return false;
            }
        });

        tabs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                TabReorderFragment tabReorderFragment = new TabReorderFragment();
                ((SettingsActivity)getActivity()).tabFragment = tabReorderFragment;
                getFragmentManager().beginTransaction().replace(R.id.frame_settings,tabReorderFragment).addToBackStack(null).commit();
                return false;
            }
        });

        // Restores the paired state at startup: if checks are off, the frequency is disabled and
        // shown as "Off". This needs check_on to already hold a value.
        if (checkOn.getValue().equals("Never")) {
            frequency.setEnabled(false);
            frequency.setValue("0");
            frequency.setSummary("Off");
        }

        // The new value arrives as a Boolean, so "false" means unchecked. Unchecking forces
        // "Never", a frequency of "0" and "Off". Checking resets to "Wifi only" and 15 minutes,
        // whatever was chosen before.
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                if (o.toString().equals("false")) {
                    checkOn.setSummary("Never");
                    checkOn.setValue("Never");
                    frequency.setEnabled(false);
                    frequency.setValue("0");
                    frequency.setSummary("Off");
                } else {
                    checkOn.setSummary("Wifi only");
                    checkOn.setValue("Wifi only");
                    frequency.setEnabled(true);
                    frequency.setValue("15");
                    frequency.setSummary("Every 15 minutes");
                }
                // Returning true lets the checkbox store its new state, unlike the two listeners
                // below.
                return true;
            }
        });

        // The value is stored by hand here, so the listener returns false to stop the framework
        // from applying it a second time.
        checkOn.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                checkOn.setSummary(o.toString());
                checkOn.setValue(o.toString());
                if (o.toString().equals("Never")) {
                    frequency.setEnabled(false);
                    frequency.setValue("0");
                    frequency.setSummary("Off");
                } else {
                    frequency.setEnabled(true);
                    // Leaving "Never" restores 15 minutes only when the frequency is still "0";
                    // any other earlier choice is kept.
                    if (frequency.getValue().equals("0")) {
                        frequency.setValue("15");
                        frequency.setSummary("Every 15 minutes");
                    }
                }
                return false;
            }
        });

        frequency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                String value = o.toString();
                // Entry values must be whole-number strings, or parseInt throws.
                int minutes = Integer.parseInt(value);
                frequency.setValue(value);

                // Under an hour is shown in minutes; otherwise integer division gives whole hours.
                // For example, 120 gives "Every 2 hours", and 90 gives "Every 1 hours".
                if (minutes < 60) {
                    frequency.setSummary("Every " + minutes + " minutes");

                } else {
                    frequency.setSummary("Every " + minutes / 60 + " hours");
                }
                // Returns false because setValue above has already stored the value.
                return false;
            }
        });

        quamelio.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), ProfileActivity.class);
                i.putExtra("USER_ID", 1250012);
                i.putExtra("ACTION", "");
                startActivity(i);
                return false;
            }
        });

        version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Each tap cancels the pending reset and schedules a new one a second later, so
                // the count grows only while taps come less than a second apart. For example, taps
                // at 0, 0.5, 0.9, 1.3 and 1.8 seconds reach 5.
                handler.removeCallbacks(mRunnable);
                handler.postDelayed(mRunnable, 1000);
                count++;
                // The test is for exactly 5, so a sixth quick tap does not open the screen again;
                // the count must first reset.
                if (count == 5) {
                    //Easter Egg
                    Intent i = new Intent(getActivity(), LightboxActivity.class);
                    i.putExtra("source", "blackshadow");
                    startActivity(i);
                    // Passing zero for both animations opens the screen with no transition.
                    getActivity().overridePendingTransition(0, 0);

                }
                return false;
            }
        });

        rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                rateApp();
                return false;
            }
        });

    }

    @Override
    public void onResume() {
        // The cast requires the host to be a SettingsActivity.
        super.onResume();
        ((SettingsActivity) getActivity()).getSupportActionBar().setTitle("Settings");
    }

    private void rateApp() {
        // A market: URI goes to an installed store app, if there is one.
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store out of this app's back stack, and MULTIPLE_TASK with
        // NEW_DOCUMENT opens it as a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
        }
    }
}
