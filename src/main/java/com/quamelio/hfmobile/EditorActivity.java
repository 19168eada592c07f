package com.quamelio.hfmobile;

import android.support.v7.app.AppCompatActivity;

// SKELETON: replaced by a helper
public class EditorActivity extends AppCompatActivity {
}
