/*
 * Robolectric tests that drive the app from its launch through the account settings to set, check
 * and remove a PIN, and to add, rename, remove and switch profiles. Each test starts the app with
 * AppDriver.startAndFollow, signs in where needed, walks screens through SettingsScreens, and then
 * checks what AgavePrefs reads back, the toasts shown and the class of each activity started.
 * setPin and switchTo are shared steps: setPin leaves a PIN saved and returns the reopened account
 * screen, and switchTo confirms a profile switch and follows the restart to its last activity. The
 * paid tests call buy before the app starts; the unpaid test relies on no purchase being made.
 */
package com.lorrafen.apps.agave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrafen.apps.agave.ui.fragments.ProfileListFragment;
import com.lorrafen.apps.agave.utils.AgavePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 41-43 and 26: setting a PIN, unlocking with it and removing it; adding, renaming, switching
 * and removing profiles, and switching profile on the login screen; from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class PinAndProfileJobsTest extends WithStandIns {

    /**
     * Starts the app, signs in on whatever screen startup ends on, opens settings and follows the
     * "Account" entry; every test here that needs the account screen begins from this.
     */
    private Activity account() {
        return SettingsScreens.follow(SettingsScreens.open(driver.signIn(AppDriver.startAndFollow(null))), "Account");
    }

    private static String summary(Activity settings, String title) {
        // String.valueOf turns a null summary into the text "null" instead of throwing, so a
        // missing summary fails the equality check with a readable value.
        return String.valueOf(SettingsScreens.entry(settings, title).getSummary());
    }

    /** Ticks Require PIN on the account screen and types the PIN twice; returns the account screen it goes back to. */
    private static Activity setPin(Activity account, String pin) {
        Activity setup = SettingsScreens.follow(account, "Require PIN");
        // Following Require PIN finishes the account screen, so setPin cannot hand back the
        // activity it was given and must collect the reopened one.
        assertTrue(account.isFinishing());
        AppDriver.type(setup, R.id.firstpin, pin);
        AppDriver.type(setup, R.id.verifypin, pin);
        AppDriver.click(setup, R.id.btn_save_backup);
        assertEquals("PIN Enabled", AppDriver.toast());
        // Pausing the setup screen lets AppDriver.next collect the activity started after saving;
        // a wrong screen here fails on the "view" extra check below.
        AppDriver.pause(setup);
        Activity back = AppDriver.next(1000);
        assertEquals("account", back.getIntent().getStringExtra("view"));
        return back;
    }

    /** Job 41: the PIN is typed twice and saved; the saved logon stays readable under it. */
    @Test
    public void pinIsSetFromTheAccountScreen() {
        Activity account = account();
        assertEquals("PIN is off", summary(account, "Require PIN"));

        Activity back = setPin(account, "1234");

        // The PIN is stored as typed, and the signed-in username and password still read back
        // unchanged after the PIN is turned on.
        assertEquals("1234", AgavePrefs.getPin(back));
        assertEquals(driver.controller.user(), AgavePrefs.getUsername(back));
        assertEquals(driver.controller.password(), AgavePrefs.getPassword(back));
        assertEquals("PIN is on", summary(back, "Require PIN"));
        assertTrue(SettingsScreens.entry(back, "PIN Delay").isEnabled());

        // the PIN is asked again only after the picked delay (value v = (v - 1) * 15 s)
        SettingsScreens.tap(back, "PIN Delay");
        // The delay preference shows its choice in a dialog, and findPicker walks that dialog's
        // view tree to reach its NumberPicker.
        android.app.Dialog wheel = ((android.preference.DialogPreference) SettingsScreens.entry(back, "PIN Delay")).getDialog();
        // Worked value: picking 5 gives (5 - 1) * 15 = 60 s, which is the "1 min" summary checked
        // below.
        findPicker(wheel.getWindow().getDecorView()).setValue(5);
        ((android.app.AlertDialog) wheel).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertEquals("1 min", summary(back, "PIN Delay"));
        // The stored key is the delay key with "1" appended, the same number getCurrentProfile
        // reports for Main elsewhere in this class; 1 is only the default read back when nothing
        // is stored.
        assertEquals(5, AgavePrefs.getInt(back.getString(R.string.pref_use_pin_delay_key) + "1", 1, back));
    }

    /**
     * Depth-first search returning the first NumberPicker in child order, or null if the tree has
     * none; the caller uses the result directly, so a missing picker shows up as a
     * NullPointerException.
     */
    private static android.widget.NumberPicker findPicker(View view) {
        if (view instanceof android.widget.NumberPicker) {
            return (android.widget.NumberPicker) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.NumberPicker found = findPicker(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Job 42: at the next start the PIN unlocks the app; unticking Require PIN asks for it and removes it. */
    @Test
    public void pinUnlocksTheAppAndIsRemovedWithIt() {
        setPin(account(), "1234");

        // With a PIN set, a fresh start lands on SettingsActivity titled "Verify PIN" instead of
        // home; with one profile its profile spinner is hidden.
        Activity verify = AppDriver.startAndFollow(null);
        assertEquals(SettingsActivity.class, verify.getClass());
        assertEquals("Verify PIN", verify.getTitle().toString());
        assertEquals(View.GONE, verify.findViewById(R.id.profileSpinner).getVisibility());
        AppDriver.type(verify, R.id.firstpin, "1234");
        AppDriver.click(verify, R.id.btnGo);
        Activity home = AppDriver.next(1000);
        assertEquals(HomeActivity.class, home.getClass());

        Activity account = SettingsScreens.follow(SettingsScreens.open(home), "Account");
        // With a PIN already set, the same Require PIN entry opens a "Remove PIN" screen that asks
        // for the current PIN.
        Activity remove = SettingsScreens.follow(account, "Require PIN");
        assertEquals("Remove PIN", remove.getTitle().toString());
        AppDriver.type(remove, R.id.firstpin, "1234");
        AppDriver.click(remove, R.id.btnGo);
        AppDriver.pause(remove);
        Activity back = AppDriver.next(1000);

        // Removing the PIN stores the empty string in its place, while the saved password is kept.
        assertEquals("", AgavePrefs.getPin(back));
        assertEquals(driver.controller.password(), AgavePrefs.getPassword(back));
        assertEquals("PIN is off", summary(back, "Require PIN"));
    }

    /** The PIN checks: Save waits for two equal 4-digit entries; a wrong PIN neither unlocks nor removes. */
    @Test
    public void wrongPinIsRefused() {
        Activity account = account();
        Activity setup = SettingsScreens.follow(account, "Require PIN");
        TextView save = setup.findViewById(R.id.btn_save_backup);
        // Save starts disabled and is only enabled once both fields hold the same four digits:
        // "123" is too short and "4321" differs, so only the final "1234" enables it.
        assertFalse(save.isEnabled());
        AppDriver.type(setup, R.id.firstpin, "1234");
        AppDriver.type(setup, R.id.verifypin, "123");
        assertFalse(save.isEnabled());
        ((TextView) setup.findViewById(R.id.verifypin)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        AppDriver.idle();
        assertEquals("Go on the keyboard saves no mismatched PIN", "", AgavePrefs.getPin(setup));
        AppDriver.type(setup, R.id.verifypin, "4321");
        assertFalse(save.isEnabled());
        AppDriver.type(setup, R.id.verifypin, "1234");
        assertTrue(save.isEnabled());
        AppDriver.click(setup, R.id.btn_save_backup);
        AppDriver.pause(setup);
        account = AppDriver.next(1000);

        Activity remove = SettingsScreens.follow(account, "Require PIN");
        // A wrong PIN on the remove screen only raises the toast; after idling a second the stored
        // PIN is still "1234".
        AppDriver.type(remove, R.id.firstpin, "9999");
        AppDriver.click(remove, R.id.btnGo);
        assertEquals("Invalid PIN", AppDriver.toast());
        AppDriver.idleFor(1000);
        assertEquals("1234", AgavePrefs.getPin(remove));

        Activity verify = AppDriver.startAndFollow(null);
        AppDriver.type(verify, R.id.firstpin, "4321");
        AppDriver.click(verify, R.id.btnGo);
        assertEquals("Invalid PIN", AppDriver.toast());
        // AppDriver.next returning null means no activity was started, so a wrong PIN on the
        // verify screen keeps the app locked on that screen.
        assertEquals(null, AppDriver.next(1000));
        assertFalse(verify.isFinishing());
    }

    /** Job 42, paid: with two profiles the PIN screen also offers the other profile, which opens without the PIN. */
    @Test
    public void pinScreenSwitchesProfileWithAPurchase() {
        // The purchase is made before account() starts the app, so the profiles and the second
        // profile are available from the first screen.
        buy("agave_app_full_acess");
        Activity account = account();
        Activity profiles = SettingsScreens.follow(account, "Profiles");
        addProfile(profiles, "Cabin");
        // Settings are reopened from the profiles screen, so the PIN is set while Main is still
        // the current profile.
        setPin(SettingsScreens.follow(SettingsScreens.open(profiles), "Account"), "1234");

        Activity verify = AppDriver.startAndFollow(null);
        Spinner spinner = verify.findViewById(R.id.profileSpinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals("Main", spinner.getSelectedItem().toString());
        // Main is selected, so position 0 is the other profile, Cabin, which the final check reads
        // as profile 2.
        spinner.setSelection(0);
        AppDriver.idleFor(100);
        // Choosing a profile restarts the app through StartupActivity; the loop keeps the last
        // activity started until AppDriver.next returns null.
        Activity current = AppDriver.next(1000);
        assertEquals(StartupActivity.class, current.getClass());
        for (Activity next = AppDriver.next(1000); next != null; next = AppDriver.next(1000)) {
            current = next;
        }

        assertEquals(2, AgavePrefs.getCurrentProfile(current));
        // Cabin has no controller logon yet, so the restart ends on LoginActivity and no PIN is
        // asked for it.
        assertEquals(LoginActivity.class, current.getClass());
    }

    /** Job 43, unpaid: profiles need a licence; the profile list sends the user back home. */
    @Test
    public void unpaidProfilesLeadBackHome() {
        Activity profiles = SettingsScreens.follow(account(), "Profiles");
        assertEquals(1, profiles.getIntent().getIntExtra("profile", 0));
        // Without a purchase, the profile list opens with profile extra 1 and at once starts
        // HomeActivity.
        Activity next = AppDriver.next(1000);
        assertNotNull(next);
        assertEquals(HomeActivity.class, next.getClass());
    }

    private static RecyclerView profileList(Activity profiles) {
        // The pause lets the list bind and lay out its rows; only laid-out children are read, so
        // profileNames and profileRow see just the rows on screen.
        AppDriver.idleFor(200);
        return profiles.findViewById(R.id.recycler_view);
    }

    private static List<String> profileNames(Activity profiles) {
        RecyclerView list = profileList(profiles);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.nodeName)).getText().toString());
        }
        return names;
    }

    private static View profileRow(Activity profiles, String name) {
        RecyclerView list = profileList(profiles);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.nodeName)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists the names that are showing, which makes a misspelled or
        // missing profile easy to see.
        throw new AssertionError("no profile " + name + " in " + profileNames(profiles));
    }

    /** The newest showing dialog of the profile list (other screens left open may show their own). */
    private static AlertDialog dialog() {
        // Dialogs from screens still open may be showing too, so the list is walked from the
        // newest, skipping any that are dismissed or not support AlertDialogs.
        List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        throw new AssertionError("no dialog");
    }

    /** Adds a profile with the add button and the name dialog. */
    private static void addProfile(Activity profiles, String name) {
        AppDriver.click(profiles, R.id.addNew);
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(name);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The pause lets the list reload with the new profile before the caller reads it.
        AppDriver.idleFor(200);
    }

    /** Taps a profile and confirms the switch; returns the screen the app restarts on. */
    private static Activity switchTo(Activity profiles, String name) {
        // A tap on a row opens a confirm dialog; its positive button switches profile and restarts
        // the app at StartupActivity.
        profileRow(profiles, name).performClick();
        AppDriver.idle();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Activity startup = AppDriver.next(1000);
        assertEquals(StartupActivity.class, startup.getClass());
        Activity current = startup;
        for (Activity next = AppDriver.next(1000); next != null; next = AppDriver.next(1000)) {
            current = next;
        }
        return current;
    }

    /** Job 43, paid: a profile is added, renamed, another removed, and the app restarts in the new one. */
    @Test
    public void profilesAreAddedRenamedRemovedAndSwitched() {
        buy("agave_app_full_acess");
        Activity profiles = SettingsScreens.follow(account(), "Profiles");
        assertTrue(SettingsScreens.content(profiles) instanceof ProfileListFragment);
        assertEquals(List.of("Main"), profileNames(profiles));
        // Main, the first profile, has its delete button hidden.
        assertEquals(View.GONE, profileRow(profiles, "Main").findViewById(R.id.nodeDelete).getVisibility());

        addProfile(profiles, "Cabin");
        addProfile(profiles, "Spare");
        // The rows are sorted by name and not by order of adding: Cabin, Main, Spare, although
        // Main was there before both.
        assertEquals(List.of("Cabin", "Main", "Spare"), profileNames(profiles));

        // A long press opens a dialog whose positive button leads to a second dialog holding the
        // name field.
        profileRow(profiles, "Cabin").performLongClick();
        AppDriver.idle();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog rename = dialog();
        ((EditText) rename.findViewById(R.id.editTextDialogUserInput)).setText("Lake House");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        AppDriver.idleFor(200);
        assertEquals(List.of("Lake House", "Main", "Spare"), profileNames(profiles));

        profileRow(profiles, "Spare").findViewById(R.id.nodeDelete).performClick();
        AppDriver.idle();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The removal toast is checked only after a 600 ms pause, when the list has also dropped
        // the row.
        AppDriver.idleFor(600);
        assertEquals("Spare Removed", AppDriver.toast());
        assertEquals(List.of("Lake House", "Main"), profileNames(profiles));

        Activity restarted = switchTo(profiles, "Lake House");
        // Lake House, which was Cabin, reads as profile 2, so renaming keeps the profile's number.
        assertEquals(2, AgavePrefs.getCurrentProfile(restarted));
        // the new profile has no controller logon yet, so the app asks for one
        assertEquals(LoginActivity.class, restarted.getClass());
    }

    /** Job 26, paid: with two profiles the login screen offers them; choosing one restarts the app in it. */
    @Test
    public void loginScreenSwitchesBackToAConfiguredProfile() {
        buy("agave_app_full_acess");
        Activity profiles = SettingsScreens.follow(account(), "Profiles");
        addProfile(profiles, "Cabin");
        Activity login = switchTo(profiles, "Cabin");
        assertEquals(LoginActivity.class, login.getClass());

        Spinner spinner = login.findViewById(R.id.profileSpinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals("Cabin", spinner.getSelectedItem().toString());
        // On Cabin's login screen Cabin is selected at position 0 and Main sits at position 1,
        // which the selection below picks.
        assertEquals("Main", spinner.getItemAtPosition(1).toString());
        spinner.setSelection(1);
        AppDriver.idleFor(100);
        Activity current = AppDriver.next(1000);
        assertEquals(StartupActivity.class, current.getClass());
        for (Activity next = AppDriver.next(1000); next != null; next = AppDriver.next(1000)) {
            current = next;
        }

        assertEquals(1, AgavePrefs.getCurrentProfile(current));
        // Main already holds the signed-in logon, so the restart ends on HomeActivity, whose
        // drawer header names the profile as "Profile - Main".
        assertEquals(HomeActivity.class, current.getClass());
        View header = ((NavigationView) current.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Profile - Main", ((TextView) header.findViewById(R.id.nav_header_profile_name)).getText().toString());
    }
}
