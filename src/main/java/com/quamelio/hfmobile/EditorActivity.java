package com.quamelio.hfmobile;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.quamelio.hfmobile.utilities.ErrorHandler;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Text editor for a user CP field. ACTION "signature" loads the signature page, shows its textarea
 * in an EditText, and Save writes the text back into the page's form and submits it.
 */
public class EditorActivity extends AppCompatActivity {

    private HFBrowser browser;
    private EditText editText;
    private ProgressBar progressBar;
    private boolean loaded;
    private boolean saving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        browser = (HFBrowser) getApplicationContext();
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        editText = (EditText) findViewById(R.id.editText);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if ("signature".equals(getIntent().getStringExtra("ACTION"))) {
            getSupportActionBar().setTitle("Edit signature");
            new loadText().execute();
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_save) {
            // Nothing is sent before the page holding the form has loaded, or while a save runs.
            if (loaded && !saving) {
                Toast.makeText(this, "Saving changes...", Toast.LENGTH_SHORT).show();
                saving = true;
                new doSave().execute();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Escapes a value for use inside a single-quoted JavaScript string in a javascript: URL.
    private static String escapeJs(String s) {
        if (s == null) return null;
        // As the user CP fragments do, plus '%': the browser percent-decodes javascript: URLs.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
    }

    public class loadText extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            browser.setWebChromeClient(progressBar);
            browser.loadUrl("https://hackforums.net/usercp.php?action=editsig");
            // Cleared so the wait below ends on the signature page.
            HFBrowser.html = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                while (HFBrowser.html == null) Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            browser.removeWebChromeClient(progressBar);
            Document doc = Jsoup.parse(HFBrowser.html);
            Element field = doc.selectFirst("textarea[name=\"signature\"]");
            // Without the field (e.g. logged out) Save stays off: there is no form to submit.
            if (field != null) {
                // wholeText keeps the signature's line breaks.
                editText.setText(field.wholeText());
                loaded = true;
            }
        }
    }

    public class doSave extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            browser.setWebChromeClient(progressBar);
            browser.loadUrl("javascript:document.getElementsByName('signature')[0].value='" + escapeJs(editText.getText().toString()) + "';document.querySelectorAll('input[value=\"Update Signature\"]')[0].click();");
            // Cleared so the wait below ends on the page the form returns.
            HFBrowser.html = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                while (HFBrowser.html == null) Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            browser.removeWebChromeClient(progressBar);
            Document doc = Jsoup.parse(HFBrowser.html);
            saving = false;
            // No .error element means the signature was saved.
            if (doc.select(".error").size() == 0) {
                Toast.makeText(EditorActivity.this, "Signature saved!", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                String error = doc.select(".error li").isEmpty() ? doc.select(".error").text() : doc.select(".error li").first().text();
                new ErrorHandler(EditorActivity.this).displayError("Error saving signature", error);
            }
        }
    }
}
