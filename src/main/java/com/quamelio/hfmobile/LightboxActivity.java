/*
 * Displays one image: the "source" extra is a drawable name, which is turned into a resource id at
 * run time, and a tap on the image finishes the activity.
 */
package com.quamelio.hfmobile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows the drawable named by the "source" extra; a tap or Back closes it.
 */
public class LightboxActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lightbox);

        ImageView image = (ImageView) findViewById(R.id.lightboxImage);
        String source = getIntent().getStringExtra("source");
        // getIdentifier yields 0 when no drawable in this package has that name.
        image.setImageResource(getResources().getIdentifier(source, "drawable", getPackageName()));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
