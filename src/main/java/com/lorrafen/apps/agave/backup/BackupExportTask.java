/*
 * Builds a timestamped backup of the app's preference XML files and its database under an
 * Agave_Backup folder on external storage. doInBackground formats the current time and passes it
 * to exportPreferences. exportPreferences gathers the file names, which are four fixed names plus
 * one per profile row other than row 1. It copies each file into the backup folder and then zips
 * the listed names into one archive. The listener gets onSuccess only after the zip step, and gets
 * onError only for an exception that escapes exportPreferences.
 */
package com.lorrafen.apps.agave.backup;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.data.store.ProfileDataSource;
import com.lorrafen.apps.agave.objects.CursorRecord;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.FileTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

public class BackupExportTask extends AsyncTask<Void, Void, Void> {

    /**
     * May be null; every callback site checks before calling it.
     */
    private final BackupListener listener;
    private final Activity activity;

    public BackupExportTask(Activity activity, BackupListener listener) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(final Void... params) {

        try {
            Calendar now_cal = Calendar.getInstance();
            // Pattern yields two-digit month, day, year, then hours (24-hour), minutes and
            // seconds, with only underscores and a dash as separators, so it is usable inside a
            // file name.
            SimpleDateFormat sdf = new SimpleDateFormat("MM_dd_yy-HHmmss");
            String now = sdf.format(now_cal.getTime());
            exportPreferences(now);

        } catch (Exception e) {
            if (listener != null)
                listener.onError(e);
            // After an error the task is cancelled, so AsyncTask calls onCancelled rather than
            // onPostExecute.
            cancel(true);
        }
        return null;
    }

    private void exportPreferences(String now) {
        AgaveLogger.debug("BackupAgaveData", "exportPreferences");
        File backup_dir = new File(Environment.getExternalStorageDirectory()
                + File.separator + "Agave_Backup" + File.separator);
        String packageName = activity.getPackageName();
        // The app's private data directory; its shared_prefs subfolder holds the SharedPreferences
        // XML files, and the database path is derived from this same string below.
        File sharedPrefsDir = new File(activity.getApplicationInfo().dataDir + "/shared_prefs/");
        String sharedPrefsPath = sharedPrefsDir.getPath() + "/";
        Vector<String> files = new Vector<String>();

        // Every name in this list is also handed to zipFiles, so adding a file here both copies it
        // and includes it in the archive.
        files.add("com.lorrafen.apps.agave_preferences.xml");
        files.add("material_showcaseview_prefs.xml");
        files.add("secure_preferences.xml");
        files.add("agave.db");

        ProfileDataSource dataSource = new ProfileDataSource(activity.getBaseContext());
        Cursor c = dataSource.queryProfiles();
        // The loop reads the row at the cursor's current position before each moveToNext. Profile
        // rows with ids 1 and 3, for example, add only alternate_profile_3.xml.
        if (c.getCount() > 0) {
            do {
                CursorRecord row = new CursorRecord(c);
                if (row.rowId != 1) {
                    files.add("alternate_profile_" + row.rowId + ".xml");
                }
            } while (c.moveToNext());
        }

        // Without storage permission nothing is copied or zipped and neither callback fires.
        boolean result = FileTools.hasStoragePermission(activity, true);
        if (result) {
            if (!backup_dir.exists())
                backup_dir.mkdirs();
            for (String file : files) {
                String basePath;
                if (sharedPrefsPath != null) {
                    if (file.contains("agave.db")) {
                        // For example ".../shared_prefs/" becomes ".../databases/", so the
                        // database is read from the app's databases folder.
                        basePath = sharedPrefsPath.replace("shared_prefs", "databases");
                    } else
                        basePath = sharedPrefsPath;
                } else
                    basePath = "";


                try {
                    if (file.contains("agave.db")) {
                        File oldDB = new File(basePath, file);
                        File newDB = new File(backup_dir.getAbsolutePath(), file);

                        // A missing database is skipped quietly, while a missing XML file makes
                        // FileInputStream throw, which the catch below absorbs.
                        if (oldDB.exists()) {
                            FileChannel src = new FileInputStream(oldDB).getChannel();
                            FileChannel dst = new FileOutputStream(newDB).getChannel();
                            // Copies src.size() bytes starting at position 0, a byte-for-byte copy
                            // of the database file.
                            dst.transferFrom(src, 0, src.size());
                            src.close();
                            dst.close();
                        }
                    } else {
                        FileInputStream fis = new FileInputStream(basePath + file);
                        FileOutputStream fos = new FileOutputStream(backup_dir.getAbsolutePath() + "/" + file);

                        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                        String line;
                        // A line is dropped if any listed key or word appears anywhere in it, so
                        // every line containing "password" or "username" is left out.
                        while ((line = br.readLine()) != null) {
                            // Credentials and family access settings are left out of the backup
                            if (!line.contains("username") &&
                                    !line.contains("pref_portal_username") &&
                                    !line.contains("password") &&
                                    !line.contains("pref_portal_password") &&
                                    !line.contains(activity.getString(R.string.pref_family_access_tiny_enabled_key)) &&
                                    !line.contains(activity.getString(R.string.pref_family_access_enabled_key)) &&
                                    !line.contains(activity.getString(R.string.pref_family_access_large_enabled_key)) &&
                                    !line.contains(activity.getString(R.string.pref_current_family_member_code_key)) &&
                                    !line.contains(activity.getString(R.string.pref_current_family_key)) &&
                                    !line.contains(activity.getString(R.string.pref_current_family_pin_key)) &&
                                    !line.contains(activity.getString(R.string.pref_current_google_login_key))
                                    ) {
                                fos.write(line.getBytes());
                            }
                        }
                        fos.close();
                        fis.close();
                    }
                } catch (Exception e) {
                    // A failure on one file is only printed; the loop goes on to the next file,
                    // and that name still goes to zipFiles.
                    e.printStackTrace();
                }
            }
            // The timestamp in the archive name gives each run its own zip unless two runs fall in
            // the same second.
            FileTools.zipFiles(files, backup_dir.getAbsolutePath() + "/agave_backup_" + now + ".zip", backup_dir.getAbsolutePath() + "/");

            if (listener != null)
                listener.onSuccess();
        }

    }
}
