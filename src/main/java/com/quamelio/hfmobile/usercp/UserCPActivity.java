package com.quamelio.hfmobile.usercp;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.quamelio.hfmobile.HFBrowser;
import com.quamelio.hfmobile.R;

/**
 * User CP: the header list in frame_settings; its entries stack a loading screen and an editor
 * above it. Up and Back return to the header list, and close the screen from there.
 */
public class UserCPActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A recreated activity gets its fragments back from the fragment manager.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.frame_settings, new HeaderFragment()).commit();
        }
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
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Other items (the editors' Save) go on to the fragments.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            // Back from an editor skips its finished loading screen: both sit above "header".
            getFragmentManager().popBackStack("header", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            finish();
        }
    }
}
