/*
 * Shows and edits the user's custom title and away status as preferences, filled from the page
 * source in the application-wide HFBrowser and saved by scripting that same page. onCreate reads
 * the current values out of the page's fieldsets into values and copies them to newValues, which
 * the change listeners and onDateSet then update. On save the two arrays are compared, and only if
 * they differ does doSave inject JavaScript that fills the form and clicks its submit button. It
 * then clears browser.html, polls until it is set again, and judges success by the new page having
 * no .error element.
 */
package com.quamelio.hfmobile.usercp;

import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.Toast;

import com.quamelio.hfmobile.HFBrowser;
import com.quamelio.hfmobile.R;
import com.quamelio.hfmobile.utilities.ErrorHandler;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class StatusFragment extends PreferenceFragment implements DatePickerDialog.OnDateSetListener {

	private EditTextPreference usertitle;
	private ListPreference away;
	private EditTextPreference awayReason;
	private Preference returnDate;

	/**
	 * The application context cast to HFBrowser; its html field holds the page this fragment
	 * parses and is cleared during each save.
	 */
	private HFBrowser browser;

	// 0 = user title, 1 = away status, 2 = away reason, 3 = return date ("day,month,year")
	private String values[] = new String [4];
	/**
	 * The edited copy, with the same slot layout as values; any slot differing by Arrays.equals
	 * makes save submit the form.
	 */
	private String[] newValues;
	/**
	 * Reused only for formatting return-date summaries; each use sets day, month and year before
	 * formatting.
	 */
	private Calendar cal;

	private DatePickerDialog datePicker;

	/**
	 * True from the start of a submit until onPostExecute, so repeated save taps are ignored
	 * meanwhile.
	 */
	private boolean saving;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		addPreferencesFromResource(R.xml.usercp_status);

		usertitle = (EditTextPreference)findPreference("usertitle");
		away = (ListPreference)findPreference("away");
		awayReason = (EditTextPreference)findPreference("away_reason");
		returnDate = findPreference("return_date");

		browser = (HFBrowser)getActivity().getApplicationContext();
		cal = Calendar.getInstance();

		// On a restore the page is not parsed, so values keeps its null entries and newValues
		// copies those nulls.
		if(savedInstanceState == null)
			listFields();

		// Cloned after parsing, so both arrays start equal and only user edits can make save
		// submit anything.
		newValues = values.clone();

		usertitle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object o) {
				// An entry equal to the current edit changes nothing here; returning true still
				// lets the preference keep the value.
				if (!o.toString().equals(newValues[0])) {
					newValues[0] = o.toString();
					usertitle.setSummary("Current: " + newValues[0]);
					usertitle.setText(newValues[0]);
				}
				return true;
			}
		}); 

		away.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object o) {
				if (!o.toString().equals(newValues[1])) {
					newValues[1] = o.toString();
					away.setSummary(newValues[1]);
					away.setValue(newValues[1]);
					if (newValues[1].equals("I'm Here")) {
						awayReason.setSummary("");
						awayReason.setText("");
						returnDate.setSummary("Set return date");
						awayReason.setEnabled(false);
						returnDate.setEnabled(false);
						datePicker = null;
					} else {
						awayReason.setEnabled(true);
						returnDate.setEnabled(true);
					}
				}
				return true;
			}
		});

		awayReason.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object o) {
				if (!o.toString().equals(newValues[2])) {
					newValues[2] = o.toString();
					awayReason.setSummary("Current: " + newValues[2]);
					awayReason.setText(newValues[2]);
				}
				return true;
			}
		});

		returnDate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				showDateDialog();
				return false;
			}
		});

	}

	/**
	 * Walks every fieldset and picks sections by their legend text; a section whose legend matches
	 * neither text is ignored.
	 */
	private void listFields() {

		Document doc = Jsoup.parse(browser.html);

		boolean usertitleEnabled = false;

		for (Iterator<Element> ite = doc.select("fieldset").iterator(); ite.hasNext();) {

			Element e = ite.next();

			String header = e.select("legend").text();

			if(header.equals("Custom User Title")) {
				
				usertitleEnabled = true;

				// The title is taken from the fifth td cell of that fieldset.
				String currTitle = e.select("td").get(4).text();
				values[0] = currTitle;
				usertitle.setSummary("Current: " + currTitle);
				usertitle.setText(currTitle);

			} else if(header.equals("Away Information")) {

				// The status is the label text around the checked radio input, which is why its
				// parent's text is read.
				String status = e.select("input[checked=\"checked\"]").first().parent().text();
				if (status.startsWith(" ")) {
					status = status.replaceFirst(" ","");
				}
				values[1] = status;
				Log.e("asdf","status:" + status);
				away.setSummary(status);
				away.setValue(status);

				if (status.equals("I'm Here")) {
					values[2] = values[3] = "";
					awayReason.setSummary("");
					awayReason.setEnabled(false);
					returnDate.setEnabled(false);
				} else {
					// read the away reason and the return date
					String reason = e.select("input[name=\"awayreason\"]").val();
					values[2] = reason;
					awayReason.setSummary("Current: " + reason);
					awayReason.setText(reason);

					String day = e.select("select[name=\"awayday\"] option[selected]").val();
					String month = e.select("select[name=\"awaymonth\"] option[selected]").val();
					String year = e.select("input[name=\"awayyear\"]").val();
					
					// A date is stored only when day, month and year are all non-empty and not the
					// text "null"; jsoup's val() gives an empty string when nothing matched.
					if(day!=null && !day.isEmpty() && !day.equals("null") && month!=null && !month.isEmpty() && !month.equals("null") && year!=null && !year.isEmpty() && !year.equals("null")) {

						// The month is stored 0-based, as onDateSet stores it; doSave adds 1.
						values[3] = day + "," + (Integer.parseInt(month)-1) +  "," + year;

						// With day "7" and month "12", values[3] starts "7,11," and the calendar
						// is set to the eleventh zero-based month, which is December.
						cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
						cal.set(Calendar.MONTH, Integer.parseInt(month)-1);
						cal.set(Calendar.YEAR, Integer.parseInt(year));
						
						SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
						String formatted = formatter.format(cal.getTime());

						returnDate.setSummary("Current: " + formatted);

						// The dialog is seeded with the parsed date so it opens there; its month
						// is zero-based too.
						datePicker = new DatePickerDialog(getActivity(), this, Integer.parseInt(year), Integer.parseInt(month)-1, Integer.parseInt(day));

					} else values[3] = "";
				}
			}
		}

		// A page with no title section hides the row; doSave likewise skips the title when the
		// page has no usertitle field.
		if (!usertitleEnabled) getPreferenceScreen().removePreference(usertitle);

	}

	private void showDateDialog() {

		// Today's date is the starting point when no dialog exists yet; the same calendar is then
		// moved to the latest allowed day.
		Calendar c = Calendar.getInstance();

		if (datePicker == null) {
			Log.e("asdf","null!");
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			datePicker = new DatePickerDialog(getActivity(), this, year, month, day);
		}

		// Past days cannot be picked; the upper bound is 31 December 9999, since month 11 is
		// December in Calendar.
		datePicker.getDatePicker().setMinDate(System.currentTimeMillis());

		c.set(Calendar.YEAR,9999);
		c.set(Calendar.MONTH,11);
		c.set(Calendar.DAY_OF_MONTH,31);

		datePicker.getDatePicker().setMaxDate(c.getTimeInMillis());
		datePicker.show();
	}

	public void onResume() {
		super.onResume();
		((UserCPActivity)getActivity()).getSupportActionBar().setTitle("Change status");
	}

	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {

		// The picker's month is zero-based and stored as is, so picking March gives "d,2,y";
		// doSave adds one before submitting.
		String date = day + "," +  month + "," + year;

		if (!date.equals(newValues[3])) {

			newValues[3] = date;
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.YEAR, year);

			SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
			String formatted = formatter.format(cal.getTime());

			returnDate.setSummary("Current: " + formatted);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.edit, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With nothing changed the screen closes as if saved; popping "header" inclusively also
		// removes that named back-stack entry.
		if (item.getItemId() == R.id.action_save) {
			if(!saving) {
				if (!Arrays.equals(values,newValues)) {
					Toast.makeText(getActivity(), "Saving changes...", Toast.LENGTH_SHORT).show();
					saving = true;
					new doSave().execute();
				} else {
					Toast.makeText(getActivity(), "Changes saved!", Toast.LENGTH_SHORT).show();
					getFragmentManager().popBackStack("header",FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
		}
		return true;
	}

	// escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJs(String s) {
		if (s == null) return null;
		// Backslashes are doubled first so the ones added before quotes are not doubled again; a'b
		// becomes a\'b.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * onPreExecute submits on the UI thread, doInBackground polls every 100 ms until browser.html
	 * is set again, and onPostExecute reads the result page.
	 */
	public class doSave extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {

			String inject = "javascript:";

			// An empty date splits into one part, so reading part 1 throws, the catch swallows it
			// and the remaining parts stay empty strings.
			String[] date = {"","",""};
			try {
				date[0] = newValues[3].split(",")[0];
				date[1] = newValues[3].split(",")[1];
				date[2] = newValues[3].split(",")[2];
			} catch (ArrayIndexOutOfBoundsException e) {}

			// Turns the stored zero-based month back into the form's one-based value, so "2"
			// becomes "3"; an empty month is left empty.
			if (!(date[1]==null || date[1].isEmpty() || date.equals("null"))) {
				date[1] = String.valueOf(Integer.parseInt(date[1])+1);
			}

			boolean isAway = false;
			if(away.getValue().equals("I'm Away")) isAway = true;

			Document doc = Jsoup.parse(browser.html);

			// Each block is added only when the fetched page has a field by that name, so the
			// script touches no absent element.
			if(doc.select("[name=\"usertitle\"]").size() != 0) {
				inject += "document.getElementsByName('usertitle')[0].value = '" + escapeJs(usertitle.getText()) + "';";
			}

			if(doc.select("[name=\"away\"]").size() != 0) {
				inject += "document.getElementsByName('away')[0].checked=" + isAway + ";" +
						  "document.getElementsByName('away')[1].checked=" + !isAway + ";" + 
						  "document.getElementsByName('awayreason')[0].value='" + escapeJs(newValues[2]) + "';" + 
						  "document.getElementsByName('awayday')[0].value='" + date[0] + "';" + 
						  "document.getElementsByName('awaymonth')[0].value='" + date[1] + "';" + 
						  "document.getElementsByName('awayyear')[0].value='" + date[2] + "';";
			}

			inject += "document.getElementsByName('regsubmit')[0].click();";

			browser.loadUrl(inject);

			// Clearing the page marks it stale; doInBackground waits until the next page load
			// fills it again.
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

			saving = false;
			// A screen left before the answer came has no activity to report to.
			if (getActivity() == null) return;

			Document doc = Jsoup.parse(browser.html);

			// Success is judged only by the absence of any element with class error in the
			// returned page.
			if (doc.select(".error").size() == 0) {
				Toast.makeText(getActivity(), "Changes saved!", Toast.LENGTH_SHORT).show();
				getFragmentManager().popBackStack("header",FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} else {
				new ErrorHandler(getActivity()).displayError("Error saving changes", "Something went wrong. Please try again later.");
			}
		}
	}
}
