package com.quamelio.hfmobile.thread;

import android.support.v7.app.AppCompatActivity;

// SKELETON: replaced by the list helper
public class ThreadDisplayActivity extends AppCompatActivity {
}
