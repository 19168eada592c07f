package com.quamelio.hfmobile.userprofile;

import android.support.v7.app.AppCompatActivity;

// SKELETON: replaced by the members helper
public class ProfileActivity extends AppCompatActivity {
}
