package com.quamelio.hfmobile.settings;

import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

// SKELETON: replaced by the settings helper
public class SettingsActivity extends AppCompatActivity {
    public TabReorderFragment tabFragment;
    public MenuItem restore;
}
