/*
 * Hosts the settings screens in frame_settings under a toolbar whose Up button and restore action
 * drive the fragment back stack. onCreate puts SettingsFragment in place only on a fresh start. Up
 * and Back pop stacked sub-screens one at a time and close the activity once nothing is stacked.
 * The restore action needs tabFragment to hold the open tab screen before it is tapped.
 */
package com.quamelio.hfmobile.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.quamelio.hfmobile.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds SettingsFragment and its sub-screens (framework fragments) in frame_settings.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * Set from outside this class and dereferenced by the restore action, so it must be non-null
     * whenever restore can be chosen.
     */
    public TabReorderFragment tabFragment;
    /**
     * Null until onCreateOptionsMenu has run.
     */
    public MenuItem restore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the stacked fragments itself, and replacing
        // here would throw them away.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.frame_settings, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        restore = menu.findItem(R.id.action_restore);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_restore) {
            // The tab screen saves the defaults when the pop destroys it.
            tabFragment.setTabs(new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.tabs))));
            // setTabs must run before the pop, so the list in place when the tab screen goes away
            // is the one from R.array.tabs.
            getFragmentManager().popBackStack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Each press pops one sub-screen, and settings is left only when the stack is empty.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            finish();
        }
    }
}
