/*
 * Changes the account password. Two text preferences hold the new password and its confirmation,
 * and save checks that they match before a dialog asks for the current password. The doSave task
 * fills the old and new password fields of the page held in HFBrowser through injected JavaScript
 * and clicks its update button. It then polls until browser.html holds the response and shows
 * success or the page's error. The saving flag blocks a second request while one runs, and success
 * pops back to the User CP header screen.
 */
package com.quamelio.hfmobile.usercp;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.quamelio.hfmobile.HFBrowser;
import com.quamelio.hfmobile.R;
import com.quamelio.hfmobile.utilities.ErrorHandler;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class PasswordFragment extends PreferenceFragment {

    private EditTextPreference password, verifyPassword;
    private boolean saving;
    private HFBrowser browser;
    private ErrorHandler errorHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // One ErrorHandler, tied to the activity present at creation, serves both the mismatch
        // message and the errors returned by the page.
        errorHandler = new ErrorHandler(getActivity());
        addPreferencesFromResource(R.xml.usercp_password);
        password = (EditTextPreference) findPreference("change_password");
        verifyPassword = (EditTextPreference) findPreference("verify_password");
        browser = (HFBrowser) getActivity().getApplicationContext();

        password.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The entered text is stored explicitly, and returning true also lets the
                // preference keep it.
                password.setText(newValue.toString());
                return true;
            }
        });
        verifyPassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                verifyPassword.setText(newValue.toString());
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ((UserCPActivity)getActivity()).getSupportActionBar().setTitle("Change password");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // Both entries must be equal before the current password is even asked for; a mismatch
            // shows an error and sends nothing.
            if (password.getText().equals(verifyPassword.getText())) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("Password required");
                alert.setMessage("Enter your current password to make changes.");
                final EditText input = new EditText(getActivity());
                // The class and variation flags combine into a masked text field.
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                alert.setView(input);
                alert.setPositiveButton("Change password", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The current password goes straight to the task and is not kept in a
                        // field of the fragment.
                        String oldPass = input.getText().toString();
                        changePassword(oldPass);
                    }
                });
                alert.show();
            } else {
                errorHandler.displayError("Error changing password", "Your passwords do not match.");
            }
        }
        return true;
    }

    private void changePassword(String oldPass) {
        // saving is checked here rather than before the dialog, so a second dialog confirmed
        // during a save does nothing.
        if (!saving) {
            Toast.makeText(getActivity(), "Changing password...", Toast.LENGTH_SHORT).show();
            saving = true;
            new doSave(oldPass).execute();
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        if (value == null) return null;
        // Backslashes go first so the backslashes added for quotes are not doubled; for example,
        // it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public class doSave extends AsyncTask<Void, Void, Void> {
        private String oldPass;
        doSave(String oldPass) {
            this.oldPass = oldPass;
        }
        @Override
        protected void onPreExecute() {
            // All three values are escaped before being placed in single-quoted JavaScript
            // strings, so a quote in a password cannot end the literal early. The script expects
            // the loaded page to have fields named oldpassword, password and password2 and an
            // Update Password button.
            browser.loadUrl("javascript:document.getElementsByName('oldpassword')[0].value='"+escapeJs(oldPass)+"';document.getElementsByName('password')[0].value='"+escapeJs(password.getText())+"';document.getElementsByName('password2')[0].value='"+escapeJs(verifyPassword.getText())+"';document.querySelectorAll('input[value=\"Update Password\"]')[0].click();");
            // Cleared after the load is started, so the poll waits for the submitted page's HTML.
            browser.html = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Polls every 100 ms, with no timeout, until browser.html is set again.
            try {
                while (browser.html == null) Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            Document doc = Jsoup.parse(browser.html);
            // Cleared before the activity check, so a later attempt can start.
            saving = false;
            // A screen left before the answer came has no activity to report to.
            if (getActivity() == null) return;
            if (doc.select(".error").size() == 0) {
                Toast.makeText(getActivity(), "Password changed!", Toast.LENGTH_SHORT).show();
                getFragmentManager().popBackStack("header", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                // For example, a page whose .error block lists "Wrong password" and "Too short"
                // shows only "Wrong password".
                String error = doc.select(".error li").isEmpty() ? doc.select(".error").text() : doc.select(".error li").first().text();
                errorHandler.displayError("Error changing password", error);
            }
        }
    }
}
