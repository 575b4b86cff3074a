package com.lorrafen.apps.agave.backup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.data.store.ProfileDataSource;
import com.lorrafen.apps.agave.objects.CursorRecord;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.FamilyAuthManager;
import com.lorrafen.apps.agave.utils.FileTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BackupRestoreTask extends AsyncTask<String, Void, Void> {

    private final BackupListener listener;
    private final Activity activity;

    public BackupRestoreTask(Activity activity, BackupListener listener) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(final String... params) {

        try {
            FileTools.unzipFile(Environment.getExternalStorageDirectory()
                    + File.separator + "Agave_Backup"
                    + File.separator + params[0], Environment.getExternalStorageDirectory()
                    + File.separator + "Agave_Backup"
                    + File.separator);

            restoreDatabase();
            restorePreferences(activity.getBaseContext());
        } catch (Exception e) {
            if (listener != null)
                listener.onError(e);
            cancel(true);
            e.printStackTrace();
        }
        return null;
    }

    private boolean restorePreferences(Context context) {
        try {
            Vector<String> files = new Vector<>();
            files.add("com.lorrafen.apps.agave_preferences.xml");
            files.add("material_showcaseview_prefs.xml");
            files.add("secure_preferences.xml");

            ProfileDataSource dataSource = new ProfileDataSource(activity.getBaseContext());
            Cursor c = dataSource.queryProfiles();
            if (c.getCount() > 0) {
                do {
                    CursorRecord row = new CursorRecord(c);
                    if (row.rowId != 1) {
                        files.add("alternate_profile_" + row.rowId + ".xml");
                    }
                } while (c.moveToNext());
            }
            for (String file : files) {
                File backup_file = new File(Environment.getExternalStorageDirectory()
                        + File.separator + "Agave_Backup"
                        + File.separator + file);
                // The export leaves out a settings file the device never wrote (the hints' file
                // until a hint is dismissed, a profile's file); only the app's own is always there.
                if (!backup_file.exists() && !file.equals("com.lorrafen.apps.agave_preferences.xml")) {
                    continue;
                }

                FileInputStream fis = new FileInputStream(backup_file);
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fis);
                Element rootElement = doc.getDocumentElement();
                SharedPreferences prefs;
                if (file.contains("alternate_profile_")) {
                    prefs = context.getSharedPreferences(file.replace(".xml", ""), Context.MODE_PRIVATE);
                } else if (file.contains("secure_preferences")) {
                    prefs = context.getSharedPreferences("secure_preferences", Context.MODE_PRIVATE);
                } else if (file.contains("material_showcaseview_prefs")) {
                    prefs = context.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE);
                } else {
                    prefs = PreferenceManager.getDefaultSharedPreferences(context);
                }
                SharedPreferences.Editor editor = prefs.edit();

                for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                    if (!entry.getKey().contains("username") &&
                            !entry.getKey().contains("pref_portal_username") &&
                            !entry.getKey().contains("password") &&
                            !entry.getKey().contains("pref_portal_password") &&
                            !entry.getKey().contains(context.getString(R.string.pref_family_access_tiny_enabled_key)) &&
                            !entry.getKey().contains(context.getString(R.string.pref_family_access_enabled_key)) &&
                            !entry.getKey().contains(context.getString(R.string.pref_family_access_large_enabled_key)) &&
                            !entry.getKey().contains(context.getString(R.string.pref_current_family_member_code_key)) &&
                            !entry.getKey().contains(context.getString(R.string.pref_current_family_key)) &&
                            !entry.getKey().contains(context.getString(R.string.pref_current_family_pin_key)) &&
                            !entry.getKey().contains(context.getString(R.string.pref_current_google_login_key))) {
                        editor.remove(entry.getKey());
                    }
                }
                Node child = rootElement.getFirstChild();
                AgaveLogger.debug("BackupAgaveData", "Restoring FILE: " + file);

                while (child != null) {
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        Element eChild = (Element) child;
                        String strNodeType = eChild.getNodeName();
                        String strName = eChild.getAttribute("name");

                        // Credentials and family access settings are never restored from a backup
                        if (strName.contains("username") ||
                                strName.contains("pref_portal_username") ||
                                strName.contains("password") ||
                                strName.contains("pref_portal_password") ||
                                strName.contains(context.getString(R.string.pref_family_access_tiny_enabled_key)) ||
                                strName.contains(context.getString(R.string.pref_family_access_enabled_key)) ||
                                strName.contains(context.getString(R.string.pref_family_access_large_enabled_key)) ||
                                strName.contains(context.getString(R.string.pref_current_family_member_code_key)) ||
                                strName.contains(context.getString(R.string.pref_current_family_key)) ||
                                strName.contains(context.getString(R.string.pref_current_family_pin_key)) ||
                                strName.contains(context.getString(R.string.pref_current_google_login_key))
                                ) {
                            editor.remove(strName);
                            AgaveLogger.info("BackupAgaveData", "Removed pref: " + strName );
                        } else {
                            if (strNodeType.equals("string")) {
                                editor.putString(strName, eChild.getTextContent());
                            } else if (strNodeType.equals("boolean")) {
                                String value = eChild.getAttribute("value");
                                editor.putBoolean(strName, value.equals("true"));
                            } else if (strNodeType.equals("int")) {
                                String value = eChild.getAttribute("value");
                                editor.putInt(strName, Integer.parseInt(value));
                            } else if (strNodeType.equals("long")) {
                                String value = eChild.getAttribute("value");
                                editor.putLong(strName, Long.parseLong(value));
                            }
                            AgaveLogger.info("BackupAgaveData", "Restored pref: " + strName );
                        }
                    }
                    child = child.getNextSibling();
                }
                editor.apply();
                backup_file.delete();
            }
            if (listener != null)
                listener.onSuccess();

            FamilyAuthManager.getInstance(context).clearAccessPrefs();

        } catch (Exception e) {
            if (listener != null)
                listener.onError(e);
            if (AgaveApplication.getInstance().paused)
                e.printStackTrace();
            return false;
        }
        return true;
    }

    private void restoreDatabase() {

        try {

            if (Environment.getExternalStorageDirectory().canWrite()) {
                String currentDBPath = activity.getApplicationInfo().dataDir + File.separator + "databases" + File.separator + "agave.db";
                String backupDBPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Agave_Backup" + File.separator + "agave.db";
                File currentDB = new File(backupDBPath);
                File backupDB = new File(currentDBPath);

                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                dst.transferFrom(src, 0, src.size());
                src.close();
                dst.close();
                currentDB.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
