/*
 * Robolectric tests for UserCPActivity's editors: status, avatar, username, password, display
 * group and signature, plus the errors they can show. Before each test alice logs in and the user
 * CP opens on its header list. A test taps an entry, waits for that editor fragment, feeds values
 * straight to the change listeners and triggers Save. It then waits for the confirmation toast and
 * the return to the header list, and reopens the editor to check what was stored. Username and
 * password saves first ask for the current password in a dialog, which confirm() fills in.
 * Failures are expected as alert dialogs whose message errorShown() waits for.
 */
package com.quamelio.hfmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.quamelio.hfmobile.usercp.AvatarFragment;
import com.quamelio.hfmobile.usercp.GroupsFragment;
import com.quamelio.hfmobile.usercp.HeaderFragment;
import com.quamelio.hfmobile.usercp.PasswordFragment;
import com.quamelio.hfmobile.usercp.StatusFragment;
import com.quamelio.hfmobile.usercp.UserCPActivity;
import com.quamelio.hfmobile.usercp.UsernameFragment;
import com.quamelio.hfmobile.utilities.LogoutHandler;

import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserCPTest extends ForumTest {
    private UserCPActivity cp;
    /**
     * Kept so that the username test can resume it and check the subtitle.
     */
    private SplashActivity home;

    @Before
    public void openUserCP() {
        home = logIn("alice", "alicepass");
        // Built after logging in, so the user CP opens as a logged-in member.
        cp = Robolectric.buildActivity(UserCPActivity.class).setup().get();
    }

    /**
     * Either the header list or the editor opened from it.
     */
    private Fragment shown() {
        return cp.getFragmentManager().findFragmentById(R.id.frame_settings);
    }

    // Taps an entry of the header list and waits for the editor its page leads to.
    private <T extends PreferenceFragment> T open(String key, Class<T> type) {
        Preference p = ((HeaderFragment) shown()).findPreference(key);
        // The click listener is called directly instead of clicking in the UI; an entry without a
        // listener fails with a NullPointerException.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        // The editor appears only once its page has loaded, so the test waits for the expected
        // fragment type.
        idleUntil(() -> type.isInstance(shown()));
        return type.cast(shown());
    }

    // Saves, leaves the editor before the answer comes back, and opens the same entry again.
    @SuppressWarnings("unchecked")
    private <T extends PreferenceFragment> T leaveWhileSaving(T f, String key) {
        // Back is pressed right after Save, so the value must survive the editor closing while the
        // save is still under way.
        save(f);
        cp.onBackPressed();
        idleUntil(() -> shown() instanceof HeaderFragment);
        // The fragment's runtime class is cast to Class<T>, so the reopened editor comes back as
        // the same type.
        return open(key, (Class<T>) f.getClass());
    }

    private static void change(PreferenceFragment f, String key, Object value) {
        Preference p = f.findPreference(key);
        // Calls the change listener as a preference dialog would, without showing the dialog.
        p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
    }

    private static void save(Fragment f) {
        // A RoboMenuItem with the save ID stands for tapping Save in the menu.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
    }

    // Types the current password into the dialog Save asks it in, and confirms.
    private static void confirm(String password) {
        // The newest dialog is the password prompt that Save opened; its custom view is expected
        // to be the EditText.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(password);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void savedWith(String toast) {
        // Waits for both the toast and the header list, so the test never goes on while the editor
        // is still shown.
        idleUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()) && shown() instanceof HeaderFragment);
    }

    private static void errorShown(String message) {
        // String.valueOf turns a null message into "null" instead of throwing, so the wait simply
        // keeps polling until the dialog has the expected text.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void status() {
        StatusFragment f = open("status", StatusFragment.class);
        change(f, "usertitle", "Bug hunter");
        save(f);
        savedWith("Changes saved!");
        f = open("status", StatusFragment.class);
        assertEquals("Current: Bug hunter", f.findPreference("usertitle").getSummary());

        change(f, "away", "I'm Away");
        change(f, "away_reason", "On holiday");
        Preference date = f.findPreference("return_date");
        date.getOnPreferenceClickListener().onPreferenceClick(date);
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // DatePickerDialog months count from zero, so 5 is June, which the return-date summary is
        // expected to show.
        picker.updateDate(2099, 5, 15);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !picker.isShowing());
        save(f);
        savedWith("Changes saved!");
        f = open("status", StatusFragment.class);
        assertEquals("I'm Away", ((ListPreference) f.findPreference("away")).getValue());
        assertEquals("Current: On holiday", f.findPreference("away_reason").getSummary());
        assertEquals("Current: Jun 15, 2099", f.findPreference("return_date").getSummary());
        // Only the reason changes here; the check after saving expects the return date to be kept.
        change(f, "away_reason", "Back soon");
        save(f);
        savedWith("Changes saved!");
        f = open("status", StatusFragment.class);
        assertEquals("Current: Jun 15, 2099", f.findPreference("return_date").getSummary());
        change(f, "usertitle", "Left early");
        // The editor reopened after leaving mid-save should show the new title.
        assertEquals("Current: Left early", leaveWhileSaving(f, "status").findPreference("usertitle").getSummary());
    }

    @Test
    public void avatar() {
        AvatarFragment f = open("avatar", AvatarFragment.class);
        change(f, "avatarUrl", "http://images.example/new.gif");
        save(f);
        savedWith("Avatar set!");
        f = open("avatar", AvatarFragment.class);
        assertEquals("http://images.example/new.gif", ((EditTextPreference) f.findPreference("avatarUrl")).getText());
        change(f, "avatarUrl", "http://images.example/left.gif");
        f = leaveWhileSaving(f, "avatar");
        assertEquals("http://images.example/left.gif", ((EditTextPreference) f.findPreference("avatarUrl")).getText());
    }

    @Test
    public void username() {
        UsernameFragment f = open("name", UsernameFragment.class);
        change(f, "change_username", "alicia");
        save(f);
        confirm("alicepass");
        savedWith("Username changed!");
        open("groups", GroupsFragment.class);
        // Opening the groups editor loads a fresh page; HFBrowser.html is expected to carry the
        // forum's greeting with the new name.
        assertTrue(Jsoup.parse(HFBrowser.html).text().contains("Welcome back, alicia"));
        cp.onBackPressed();
        idleUntil(() -> shown() instanceof HeaderFragment);
        assertEquals("Current: alicia", open("name", UsernameFragment.class).findPreference("change_username").getSummary());
        // Resuming the home screen is expected to make it pick up the new name for its subtitle.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertEquals("alicia", home.getSupportActionBar().getSubtitle());
    }

    @Test
    public void password() {
        PasswordFragment f = open("password", PasswordFragment.class);
        change(f, "change_password", "newpass");
        change(f, "verify_password", "newpass");
        save(f);
        confirm("alicepass");
        savedWith("Password changed!");
        HFBrowser browser = (HFBrowser) cp.getApplicationContext();
        // Logging out and back in with the new password checks that the forum kept the change.
        new LogoutHandler(cp).logout();
        idleUntil(() -> !browser.loggedIn);
        logIn("alice", "newpass");
    }

    @Test
    public void groups() {
        GroupsFragment f = open("groups", GroupsFragment.class);
        Preference coders = group(f, "Coders");
        coders.getOnPreferenceClickListener().onPreferenceClick(coders);
        savedWith("Group set!");
        // After reopening, the chosen group's summary should mark it as the display group.
        assertEquals("Display Group", group(open("groups", GroupsFragment.class), "Coders").getSummary());
    }

    /**
     * Finds a group by its title and throws AssertionError when none matches, so a missing group
     * fails with its name.
     */
    private static Preference group(GroupsFragment f, String name) {
        PreferenceScreen list = f.getPreferenceScreen();
        for (int i = 0; i < list.getPreferenceCount(); i++) {
            if (name.equals(String.valueOf(list.getPreference(i).getTitle()))) return list.getPreference(i);
        }
        throw new AssertionError("no group " + name);
    }

    @Test
    public void signature() {
        EditorActivity editor = openSignature();
        EditText text = editor.findViewById(R.id.editText);
        // The apostrophe and the percent sign check that such characters survive saving and
        // loading again.
        text.setText("It's 100% alice");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        idleUntil(() -> editor.isFinishing());
        assertEquals("Signature saved!", ShadowToast.getTextOfLatestToast());
        assertEquals("It's 100% alice", openSignature().<EditText>findViewById(R.id.editText).getText().toString());
    }

    private EditorActivity openSignature() {
        Preference p = ((HeaderFragment) shown()).findPreference("signature");
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        Intent i = shadowOf(cp).getNextStartedActivity();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, i).setup().get();
        EditText text = editor.findViewById(R.id.editText);
        // The editor is ready once the current signature has loaded into the text box.
        idleUntil(() -> text.getText().length() > 0);
        return editor;
    }

    @Test
    public void passwordsThatDiffer() {
        PasswordFragment f = open("password", PasswordFragment.class);
        change(f, "change_password", "one");
        change(f, "verify_password", "two");
        save(f);
        // This text differs from the forum's own mismatch message, so the error is expected to
        // come from the app before anything is sent.
        errorShown("Your passwords do not match.");
    }

    @Test
    public void wrongPassword() {
        PasswordFragment f = open("password", PasswordFragment.class);
        change(f, "change_password", "newpass");
        change(f, "verify_password", "newpass");
        save(f);
        confirm("guess");
        errorShown("The current password you entered is incorrect.");
        // A wrong current password keeps the password editor open.
        assertTrue(shown() instanceof PasswordFragment);
    }

    @Test
    public void refusedValues() {
        AvatarFragment f = open("avatar", AvatarFragment.class);
        change(f, "avatarUrl", "http://images.example/page.html");
        save(f);
        // The forum's avatar error is expected to reach the dialog as it stands.
        errorShown("The avatar URL you entered is not valid. It must end in .png, .jpg, .jpeg or .gif.");
        cp.onBackPressed();
        idleUntil(() -> shown() instanceof HeaderFragment);
        StatusFragment s = open("status", StatusFragment.class);
        // This title has 51 characters, which the forum refuses; the app is expected to show a
        // general message titled "Error saving changes" instead of the forum's text.
        change(s, "usertitle", "A title far longer than the forum allows for anyone");
        save(s);
        errorShown("Something went wrong. Please try again later.");
        assertEquals("Error saving changes", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }
}
