/*
 * Lets the user change their username, shown as one editable preference seeded from the "username"
 * entry in "sharedPrefs". Saving asks for the current password in a dialog, then doSave fills the
 * page's password and username fields by injected JavaScript and clicks the "Update Username"
 * button. It clears browser.html, polls in the background until it is set again, and on a page
 * without .error writes the new name back to shared preferences; otherwise the page's error text
 * is shown.
 */
package com.quamelio.hfmobile.usercp;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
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

public class UsernameFragment extends PreferenceFragment {

	private EditTextPreference username;

	private HFBrowser browser;

	/**
	 * The name as loaded; edits never change it, and save compares the edited name against it to
	 * decide whether anything is sent.
	 */
	private String oldName;

	private boolean saving;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		addPreferencesFromResource(R.xml.usercp_username);

		username = (EditTextPreference)findPreference("change_username");

		browser = (HFBrowser)getActivity().getApplicationContext();

		// Falls back to the text "Username" when no name has been stored.
		oldName = getActivity().getSharedPreferences("sharedPrefs",Context.MODE_PRIVATE).getString("username", "Username");

		username.setText(oldName);
		username.setSummary("Current: " + oldName);

		username.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object o) {
				// An entry equal to the loaded name leaves the summary alone; returning true still
				// lets the preference keep the value.
				if (!o.toString().equals(oldName)) {
					username.setSummary("Current: " + o.toString());
					username.setText(o.toString());
				}
				return true;
			}
		});
	}

	public void onResume() {
		super.onResume();
		((UserCPActivity)getActivity()).getSupportActionBar().setTitle("Change username");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.edit, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {

			// The password is asked for on every save; the dialog has only a positive button, so
			// dismissing it sends nothing.
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setTitle("Password required");
			alert.setMessage("Enter your current password to make changes.");

			final EditText input = new EditText(getActivity());
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			alert.setView(input);
			
			alert.setPositiveButton("Change username", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String password = input.getText().toString();
					changeUsername(password);
				}
			});

			alert.show();

		}
		return true;
	}

	/**
	 * Ignored while a submit is running; an unchanged name closes the screen without contacting
	 * the page.
	 */
	private void changeUsername(String password) {
		if(!saving) {
			if (!oldName.equals(username.getText())) {
				Toast.makeText(getActivity(), "Changing username...", Toast.LENGTH_SHORT).show();
				saving = true;
				new doSave(password).execute();
			} else {
				Toast.makeText(getActivity(), "Username changed!", Toast.LENGTH_SHORT).show();
				getFragmentManager().popBackStack("header",FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}
	}

	// escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJs(String s) {
		if (s == null) return null;
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	public class doSave extends AsyncTask<Void, Void, Void> {

		/**
		 * Held only for this task's injected script.
		 */
		private String password;

		doSave(String password) {
			this.password = password;
		}

		protected void onPreExecute() {
			// A page without the form's button would load nothing, so nothing is sent from it.
			if (browser.html == null || Jsoup.parse(browser.html).select("input[value=\"Update Username\"]").isEmpty()) {
				saving = false;
				new ErrorHandler(getActivity()).displayError("Error changing username", "Something went wrong. Please try again later.");
				cancel(true);
				return;
			}
			// Both values sit inside single-quoted JavaScript strings, so both are escaped before
			// being joined in.
			browser.loadUrl("javascript:document.getElementsByName('password')[0].value='"+escapeJs(password)+"';document.getElementsByName('username')[0].value='"+escapeJs(username.getText())+"';document.querySelectorAll('input[value=\"Update Username\"]')[0].click();");

			// Clearing the page makes doInBackground wait for the page that answers this submit.
			browser.html = null;

		}

		@Override
		protected Void doInBackground(Void... voids) {

			try {
				while (browser.html == null) {
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(Void result) {

			Document doc = Jsoup.parse(browser.html);

			saving = false;
			// A screen left before the answer came has no activity to report to.
			if (getActivity() == null) return;

			if (doc.select(".error").size() == 0) {
				// commit writes synchronously, so the stored name is updated before the screen
				// closes.
				getActivity().getSharedPreferences("sharedPrefs",Context.MODE_PRIVATE).edit().putString("username", username.getText()).commit();
				Toast.makeText(getActivity(), "Username changed!", Toast.LENGTH_SHORT).show();
				getFragmentManager().popBackStack("header",FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} else {
				ErrorHandler errorHandler = new ErrorHandler(getActivity());
				// The first list item inside .error is shown, or the whole block if it has none.
				String error = doc.select(".error li").isEmpty() ? doc.select(".error").text() : doc.select(".error li").first().text();
				errorHandler.displayError("Error changing username", error);
			}
		}
	}
}
