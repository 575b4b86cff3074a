/*
 * Drives BackupActivity through AppDriver and checks each result against the files themselves:
 * export() saves a backup and hands back the one file in the backup folder, key() and contents()
 * decrypt it into its zip entries, rows() counts database tables, and listed() reads what the
 * backup spinner shows. Most tests begin with backupScreen() then export(), and export() asserts
 * the folder then holds exactly one file, so it expects an empty folder before the save.
 * SharingApp and receive() play another app handing a file over, and restoreFromLogin() with
 * enable() cover the storage permission prompt.
 */
package com.lorrafen.apps.agave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrafen.apps.agave.database.AgaveDatabase;
import com.lorrafen.apps.agave.utils.AgavePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Jobs 96-101: backup and restore on BackupActivity, reached from the settings index (signed in) or
 * the login screen's "Restore from backup" link (job 27), and from another app sharing a backup file.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest extends WithStandIns {

    /**
     * The one permission the screen asks for; backupScreen and the error test grant it up front,
     * while the permission test gets it only through enable().
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** The folder the backups go to. */
    private static File folder() {
        // The backup folder sits directly under the external storage root; the import and restore
        // tests compare its listing with exact file names.
        return new File(Environment.getExternalStorageDirectory(), "Agave_Backup");
    }

    /** Signs in with storage access granted and opens Backup and Restore from the settings index. */
    private Activity backupScreen() {
        // Granting before the screen opens means its file buttons start enabled, unlike the fresh
        // install in restoreFromLogin.
        shadowOf(AppDriver.app()).grantPermissions(STORAGE);
        Activity settings = SettingsScreens.open(driver.signIn(AppDriver.startAndFollow(null)));
        Activity backup = SettingsScreens.follow(settings, "Backup and Restore");
        assertEquals(BackupActivity.class, backup.getClass());
        return backup;
    }

    /** Waits for a dialog that shows this text. */
    private static AlertDialog awaitDialog(String text) {
        // Dialogs show up asynchronously, so this polls until the current dialog's whole window
        // text contains the given text, which also skips any earlier dialog still showing other
        // text.
        AppDriver.waitUntil("the dialog " + text, () -> AppDriver.dialog() != null
                && AppDriver.screenOf(AppDriver.dialog().getWindow().getDecorView()).contains(text));
        return (AlertDialog) AppDriver.dialog();
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the view an AlertDialog puts its message text in.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Saves a backup with the Save button; returns the file written. */
    private static File export(Activity backup) {
        // The confirmation dialog's exact message is checked before it is dismissed, and the
        // single-file check ties the returned File to this save.
        AppDriver.click(backup, R.id.btn_save_backup);
        AlertDialog created = awaitDialog("Create Backup");
        assertEquals("A backup of your settings and data was created.", message(created));
        press(created, DialogInterface.BUTTON_POSITIVE);
        String[] names = folder().list();
        assertNotNull(names);
        assertEquals(Arrays.toString(names), 1, names.length);
        return new File(folder(), names[0]);
    }

    /** The rows the backup list shows. */
    private static String listed(Activity backup) {
        Spinner list = backup.findViewById(R.id.backup_spinner);
        StringBuilder rows = new StringBuilder();
        // The adapter is checked on every pass, so a spinner with no adapter or no items gives the
        // empty string that the delete and refused-permission tests expect. Rows are rendered with
        // no recycled view and joined without separators, so the result matches ROW only when
        // exactly one backup is listed.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.append(AppDriver.screenOf(list.getAdapter().getView(i, null, list)));
        }
        return rows.toString();
    }

    /** The AES key the app derives for a backup: the SHA-1 of the path of the zip inside it. */
    private static SecretKeySpec key(File backup) throws Exception {
        // The digest is taken over the backup's full path with a_agv replaced by zip; SHA-1 gives
        // 20 bytes and copyOf keeps the first 16, the size of an AES-128 key. Because the path
        // goes into the key, a file decrypts only under the folder and name it was encrypted for,
        // which is why the error test encrypts its crafted file with the key of its place in the
        // backup folder.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(backup.getPath().replace("a_agv", "zip").getBytes("UTF-8"));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /** The files inside a backup, by name. */
    private static Map<String, byte[]> contents(File backup) throws Exception {
        // A bare "AES" transformation uses the provider's default mode and padding, so this reads
        // back only data written with that same default.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key(backup));
        Map<String, byte[]> files = new HashMap<>();
        // CipherInputStream decrypts as ZipInputStream pulls bytes, and each entry is copied in 4
        // KB chunks until read returns -1 at the entry's end; an entry name seen twice keeps only
        // the later bytes in the map.
        try (ZipInputStream zip = new ZipInputStream(new CipherInputStream(new FileInputStream(backup), cipher))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = zip.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, read);
                }
                files.put(entry.getName(), bytes.toByteArray());
            }
        }
        return files;
    }

    private static int rows(SQLiteDatabase db, String table) {
        // COUNT(*) always yields one row, so moveToFirst succeeds and an empty table gives 0.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The backup list's rows as the user reads them (the backups' dates). */
    private static final String ROW = " \\| \\w{3}, \\w{3} \\d+, 20\\d\\d at \\d+:\\d\\d:\\d\\d [AP]M";

    // ---- Job 96: export a backup -------------------------------------------------------------

    @Test
    public void exportWritesTheSettingsWithoutCredentialsAndTheDatabase() throws Exception {
        Activity backup = backupScreen();
        File saved = export(backup);

        // The name is agave_backup_, three two-digit groups, a dash, six digits and the .a_agv
        // extension, the same shape the permission test uses for its own file.
        assertTrue(saved.getName(), saved.getName().matches("agave_backup_\\d\\d_\\d\\d_\\d\\d-\\d{6}\\.a_agv"));
        assertTrue(listed(backup), listed(backup).matches(ROW));
        Map<String, byte[]> inside = contents(saved);
        String settings = new String(inside.get("com.lorrafen.apps.agave_preferences.xml"), "UTF-8");
        // The whole XML text is searched, so no key or value may mention username or password,
        // while the chosen controller's entry must be kept.
        assertTrue(settings, settings.contains("<string name=\"pref_current_isy_key\">00:21:b9:02:aa:01</string>"));
        assertFalse(settings, settings.contains("username") || settings.contains("password"));
        // SQLiteDatabase opens only files, so the database entry is written to the cache directory
        // first; the positive live count keeps the comparison from passing on two empty tables.
        File db = new File(AppDriver.app().getCacheDir(), "exported.db");
        Files.write(db.toPath(), inside.get("agave.db"));
        SQLiteDatabase exported = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        int nodes = rows(AgaveDatabase.getInstance(AppDriver.app()).getReadableDatabase(), "agave_nodes");
        assertTrue(nodes > 0);
        assertEquals(nodes, rows(exported, "agave_nodes"));
        exported.close();
    }

    // ---- Job 97: restore a backup ------------------------------------------------------------

    @Test
    public void restoreBringsTheDataBackAndSchedulesTheRestart() throws Exception {
        Activity backup = backupScreen();
        File saved = export(backup);

        // the data changes after the backup
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppDriver.app());
        // One existing key is changed and one new key is added, so the checks after restore show
        // the preferences are replaced rather than merged.
        settings.edit().putString("pref_current_isy_key", "00:21:b9:02:aa:99").putString("added_later", "x").commit();
        SQLiteDatabase live = AgaveDatabase.getInstance(AppDriver.app()).getWritableDatabase();
        int scenes = rows(live, "agave_scenes");
        assertTrue(scenes > 0);
        // All scenes are deleted after their count is taken, so only a database brought back from
        // the backup can match that count.
        live.delete("agave_scenes", null, null);

        AppDriver.click(backup, R.id.btn_restore_backup);
        AlertDialog ask = awaitDialog("Your current data will be replaced");
        assertTrue(message(ask), message(ask).matches("Restore the backup from \\w{3}, \\w{3} \\d+, 20\\d\\d at .*\\? Your current data will be replaced\\."));
        press(ask, DialogInterface.BUTTON_POSITIVE);
        press(awaitDialog("The app will now restart"), DialogInterface.BUTTON_POSITIVE);

        AlarmManager alarms = (AlarmManager) AppDriver.app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm restart = null;
        // Scans every scheduled alarm for a PendingIntent whose saved intent targets HomeActivity;
        // alarms without an operation or component are skipped, and the last match is kept.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent opens = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (opens != null && opens.getComponent() != null && opens.getComponent().getClassName().equals(HomeActivity.class.getName())) {
                restart = alarm;
            }
        }
        assertNotNull("no restart alarm", restart);
        // RTC fires at a wall-clock time without waking the device.
        assertEquals(AlarmManager.RTC, restart.type);
        assertTrue(backup.isFinishing());

        assertEquals("00:21:b9:02:aa:01", settings.getString("pref_current_isy_key", null));
        assertFalse(settings.contains("added_later"));
        // The backup holds no credentials, so the signed-in username must survive the restore
        // unchanged.
        assertEquals(driver.controller.user(), AgavePrefs.getUsername(AppDriver.app()));
        // Opens the file at the app's database path directly, so the count reflects what was
        // written to disk.
        SQLiteDatabase restored = SQLiteDatabase.openDatabase(AppDriver.app().getDatabasePath("agave.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(scenes, rows(restored, "agave_scenes"));
        restored.close();
        // Restoring leaves the backup in place and adds nothing else to the folder.
        assertEquals(Arrays.asList(saved.getName()), Arrays.asList(folder().list()));
    }

    // ---- Job 98: delete a backup -------------------------------------------------------------

    @Test
    public void deleteRemovesTheBackupFromTheList() throws Exception {
        Activity backup = backupScreen();
        File saved = export(backup);

        AppDriver.click(backup, R.id.btn_delete_backup);
        AlertDialog ask = awaitDialog("Delete Backup");
        // The confirmation names the file, so it shows which backup the spinner had selected.
        assertEquals("Delete the backup " + saved.getName() + "?", message(ask));
        press(ask, DialogInterface.BUTTON_POSITIVE);

        assertFalse(saved.exists());
        assertEquals("", listed(backup));
    }

    // ---- Job 99: share a backup --------------------------------------------------------------

    @Test
    public void shareOffersTheBackupToOtherApps() throws Exception {
        Activity backup = backupScreen();
        File saved = export(backup);

        // btn_drive_backups is the share button: its confirmation leads to a system chooser
        // wrapping an ACTION_SEND.
        AppDriver.click(backup, R.id.btn_drive_backups);
        AlertDialog ask = awaitDialog("Share Backup");
        assertTrue(message(ask), message(ask).matches("Share the backup from \\w{3}, .*\\?\\s+The backup holds no logins or passwords\\."));
        press(ask, DialogInterface.BUTTON_POSITIVE);

        Intent chooser = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share backup with…", String.valueOf(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        // The stream is a file Uri pointing straight at the saved backup.
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // ---- Job 100: import a backup file another app sends -------------------------------------

    /** Another app that shares a file through its content provider, under a display name. */
    public static class SharingApp extends ContentProvider {
        /**
         * Robolectric creates the provider instance itself, so share() passes the file and name to
         * it through static fields; a second share() replaces both.
         */
        static File file;
        static String name;

        static Uri share(File file, String name) {
            SharingApp.file = file;
            SharingApp.name = name;
            // Registering under the authority other.app.files routes the resolver's name query to
            // query(), while the file's bytes come from the stream supplier registered on the
            // shadow resolver.
            Robolectric.setupContentProvider(SharingApp.class, "other.app.files");
            Uri uri = Uri.parse("content://other.app.files/shared/1");
            shadowOf(AppDriver.app().getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(SharingApp.file);
                } catch (java.io.FileNotFoundException e) {
                    // The supplier cannot throw the checked exception, so a missing file surfaces
                    // as a failed assertion.
                    throw new AssertionError(e);
                }
            });
            return uri;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The uri, projection and selection are ignored: every query answers one row with the
            // display name, which is how the receiving screen learns the name the file was shared
            // under.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{name});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "application/zip";
        }

        /**
         * The provider is read-only: inserts return null, and deletes and updates change nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Another app hands a file to the backup screen: the manifest's filter offers the screen for zip and binary files only. */
    private static Activity receive(String action, String type, Uri file) {
        Intent intent = new Intent(action);
        // ACTION_SEND carries the file as EXTRA_STREAM beside the type, while other actions such
        // as ACTION_VIEW put it in the data with its type, as intent filters match them.
        if (Intent.ACTION_SEND.equals(action)) {
            intent.setType(type).putExtra(Intent.EXTRA_STREAM, file);
        } else {
            intent.setDataAndType(file, type);
        }
        ResolveInfo handler = AppDriver.app().getPackageManager().resolveActivity(intent, 0);
        // Checks the manifest's routing, using the type as the failure message: an application/
        // type must resolve to BackupActivity and any other must not. The screen is then launched
        // explicitly either way, so its own checks run even for types the filter would not send
        // it.
        assertEquals(type, type.startsWith("application/"), handler != null && BackupActivity.class.getName().equals(handler.activityInfo.name));
        return AppDriver.launch(intent.setClass(AppDriver.app(), BackupActivity.class));
    }

    @Test
    public void aBackupSentFromAnotherAppJoinsTheList() throws Exception {
        Activity backup = backupScreen();
        File saved = export(backup);
        byte[] bytes = Files.readAllBytes(saved.toPath());
        File mail = new File(AppDriver.app().getCacheDir(), "attachment");
        // Moving the file out leaves the folder empty, so only the import can put a backup back in
        // it.
        Files.move(saved.toPath(), mail.toPath());

        // The display name carries a leading prefix, yet the bytes are expected back under the
        // exact original name in the folder.
        Activity received = receive(Intent.ACTION_SEND, "application/zip", SharingApp.share(mail, "123_" + saved.getName()));
        AlertDialog shared = awaitDialog("shared backup");
        assertTrue(message(shared), message(shared).matches("The shared backup from \\w{3}, .* was added to your backups\\. .*"));
        press(shared, DialogInterface.BUTTON_POSITIVE);

        assertTrue(Arrays.equals(bytes, Files.readAllBytes(saved.toPath())));
        assertTrue(listed(received), listed(received).matches(ROW));

        // back on the screen later, the same share is not imported again
        AppDriver.pause(received);
        // Pausing and resuming re-delivers the same intent; the loop idles in 100 ms steps for up
        // to 2 seconds, and no dialog means no second import.
        AppDriver.resume(received);
        long until = System.currentTimeMillis() + 2000;
        while (AppDriver.dialog() == null && System.currentTimeMillis() < until) {
            AppDriver.idleFor(100);
        }
        assertNull(AppDriver.dialog());
    }

    // ---- Job 101: grant the storage permission -----------------------------------------------

    private static final int[] FILE_BUTTONS = {R.id.btn_save_backup, R.id.btn_restore_backup, R.id.btn_delete_backup, R.id.btn_drive_backups};

    /** The restore screen from the login screen's "Restore from backup" link (job 27), on a fresh install. */
    private static Activity restoreFromLogin() {
        Activity login = AppDriver.startAndFollow(null);
        assertEquals(LoginActivity.class, login.getClass());
        AppDriver.click(login, R.id.btn_login_recover);
        Activity backup = AppDriver.next(1000);
        assertEquals(BackupActivity.class, backup.getClass());
        // The login link marks the screen with the extra backup set to "1", on a fresh install
        // without the storage permission.
        assertEquals("1", backup.getIntent().getStringExtra("backup"));
        return backup;
    }

    private static void assertLocked(Activity backup, boolean locked) {
        for (int id : FILE_BUTTONS) {
            // Each file button's enabled state is the opposite of locked, and its resource entry
            // name in the message shows which one failed; the enable button is visible only while
            // locked.
            assertEquals(backup.getResources().getResourceEntryName(id), !locked, backup.findViewById(id).isEnabled());
        }
        assertEquals(locked ? View.VISIBLE : View.GONE, backup.findViewById(R.id.btn_enable_backup).getVisibility());
    }

    /** Taps "Enable backups" and gives this answer to the system's prompt, which comes up over the screen. */
    private static void enable(Activity backup, int answer) {
        // The previous request is kept so the wait can tell by reference when the tap has produced
        // a new one.
        ShadowActivity.PermissionsRequest before = shadowOf(backup).getLastRequestedPermission();
        AppDriver.click(backup, R.id.btn_enable_backup);
        AppDriver.waitUntil("the permission request", () -> shadowOf(backup).getLastRequestedPermission() != before);
        ShadowActivity.PermissionsRequest asked = shadowOf(backup).getLastRequestedPermission();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(asked.requestedPermissions));
        // Pausing before the answer and resuming after it mimics the system prompt covering the
        // screen; the permission is granted on the app before the callback so that a later
        // permission check agrees with the answer passed in.
        AppDriver.pause(backup);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(AppDriver.app()).grantPermissions(STORAGE);
        }
        backup.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{answer});
        AppDriver.resume(backup);
    }

    /** Refused, the buttons stay locked and the backup on the card stays unlisted; allowed, both open up. */
    @Test
    public void enableBackupsAsksForStorageAndUnlocksTheButtons() throws Exception {
        // mkdirs must create the folder now, so it holds only this file; its 64 zero bytes are no
        // backup, so the row expected later can come only from its name.
        assertTrue(folder().mkdirs());
        Files.write(new File(folder(), "agave_backup_01_02_20-030405.a_agv").toPath(), new byte[64]);
        Activity backup = restoreFromLogin();
        assertLocked(backup, true);

        enable(backup, PackageManager.PERMISSION_DENIED);
        assertLocked(backup, true);
        // Refused, the file on storage stays unlisted.
        assertEquals("", listed(backup));

        enable(backup, PackageManager.PERMISSION_GRANTED);
        assertLocked(backup, false);
        assertEquals(" | Thu, Jan 2, 2020 at 3:04:05 AM", listed(backup));
    }

    // ---- Error paths ---------------------------------------------------------------------------

    /**
     * Files that are no backups: only .dat/.a_agv files of the accepted types are imported, and only into
     * the backup folder; a backup whose entry points out of the folder restores nothing and shows an error.
     */
    @Test
    public void filesThatAreNoBackupsAreNeitherImportedNorRestored() throws Exception {
        shadowOf(AppDriver.app()).grantPermissions(STORAGE);
        // The files to hand over sit in the cache directory, outside the backup folder.
        File downloads = new File(AppDriver.app().getCacheDir(), "Download");
        assertTrue(downloads.mkdirs());
        File photo = new File(downloads, "photo.jpg");
        Files.write(photo.toPath(), new byte[16]);
        // Two files that are refused for different reasons: the photo has an accepted application/
        // type but a .jpg name, and this one has a backup name but arrives as text/plain.
        File textFile = new File(downloads, "agave_backup_01_02_20-030406.a_agv");
        Files.write(textFile.toPath(), new byte[16]);
        // a backup (encrypted as the app does in its folder) whose only entry points out of the folder
        String name = "agave_backup_01_02_20-030405.a_agv";
        File crafted = new File(downloads, name);
        Cipher cipher = Cipher.getInstance("AES");
        // Encrypted with the key of its future path inside the backup folder rather than its
        // present one, so it decrypts only once imported there.
        cipher.init(Cipher.ENCRYPT_MODE, key(new File(folder(), name)));
        try (ZipOutputStream zip = new ZipOutputStream(new CipherOutputStream(new FileOutputStream(crafted), cipher))) {
            // The only entry's name climbs one level above wherever entries are extracted.
            zip.putNextEntry(new ZipEntry("../com.lorrafen.apps.agave_preferences.xml"));
            zip.write("<map><string name=\"pref_current_isy_key\">elsewhere</string></map>".getBytes("UTF-8"));
            zip.closeEntry();
        }
        // The baseline lets the test prove later that the two refused files showed no dialog at
        // all.
        int dialogs = ShadowDialog.getShownDialogs().size();

        receive(Intent.ACTION_VIEW, "application/octet-stream", Uri.fromFile(photo));
        receive(Intent.ACTION_VIEW, "text/plain", Uri.fromFile(textFile));
        // the imports run one after another, so the refused ones are done once this one shows
        Activity received = receive(Intent.ACTION_SEND, "application/zip", SharingApp.share(crafted, "../../" + name));
        AlertDialog shared = awaitDialog("shared backup");
        assertEquals("The shared backup from Thu, Jan 2, 2020 at 3:04:05 AM was added to your backups. Choose it and tap Restore to restore it.",
                message(shared));
        press(shared, DialogInterface.BUTTON_POSITIVE);
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertEquals(Arrays.asList(name), Arrays.asList(folder().list()));
        // Two levels above the backup folder is where the ../../ in the shared name would resolve
        // from inside it.
        assertFalse(new File(folder().getParentFile().getParentFile(), name).exists());

        AppDriver.click(received, R.id.btn_restore_backup);
        press(awaitDialog("Your current data will be replaced"), DialogInterface.BUTTON_POSITIVE);
        // The restore fails with an ERROR toast instead of extracting the entry.
        AppDriver.waitUntil("the error", () -> "ERROR".equals(AppDriver.toast()));
        // One level above the folder is where the entry's ../ would have written, and the
        // preferences must not have picked up the crafted value either.
        assertFalse(new File(folder().getParentFile(), "com.lorrafen.apps.agave_preferences.xml").exists());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).contains("pref_current_isy_key"));
    }
}
