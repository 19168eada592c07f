package com.quamelio.hfmobile.usercp;

import android.support.v7.app.AppCompatActivity;

// SKELETON: replaced by the user CP helper
public class UserCPActivity extends AppCompatActivity {
}
