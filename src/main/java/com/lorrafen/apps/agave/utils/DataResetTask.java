/*
 * Wipes the app's local data and restarts the app. On a background thread it deletes the stored
 * scenes, devices with their properties, rooms, programs, members and variables. It then clears a
 * fixed set of shared-preference files plus one per extra profile, deletes the agave.db file, and
 * relaunches StartupActivity through an alarm before ending the process. Progress messages go
 * through showProgress, which runs on the UI thread and reuses the dialog kept in progressDialog.
 * restartApp has to be the last step because it exits the process.
 */
package com.lorrafen.apps.agave.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.StartupActivity;
import com.lorrafen.apps.agave.data.store.MemberDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.ProfileDataSource;
import com.lorrafen.apps.agave.data.store.ProgramDataSource;
import com.lorrafen.apps.agave.data.store.PropertyDataSource;
import com.lorrafen.apps.agave.data.store.RoomDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.data.store.VariableDataSource;
import com.lorrafen.apps.agave.objects.CursorRecord;
import com.lorrafen.apps.agaveshared.model.GroupInfo;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.Property;
import com.lorrafen.apps.agaveshared.model.Rule;
import com.lorrafen.lib.list.EntryList;
import com.lorrafen.lib.list.HandleList;
import com.lorrafen.lib.list.ItemList;
import com.lorrafen.lib.list.TokenList;
import com.lorrafen.lib.list.info.ConnectionInfo;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class DataResetTask extends AsyncTask<Void, Void, Void>  {

    /**
     * The Context for every data source, string lookup and preference file, and the host for the
     * dialog and the restart alarm, so it must stay usable until restartApp has run.
     */
    private final Activity activity;
    /**
     * Assigned and used only inside runOnUiThread callbacks, and null until the first showProgress
     * call has run on the UI thread.
     */
    private ProgressDialog progressDialog;

    public DataResetTask(Activity activity) {
        this.activity = activity;
    }

    protected Void doInBackground(Void... voids) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(activity.getString(R.string.data_reload_refreshing_data));
            }
        });

        NodeDataSource nodeDataSource = new NodeDataSource(activity);
        PropertyDataSource propertyDataSource = new PropertyDataSource(activity);
        SceneDataSource sceneDataSource = new SceneDataSource(activity);
        ProgramDataSource programDataSource = new ProgramDataSource(activity);
        VariableDataSource variableDataSource = new VariableDataSource(activity);
        MemberDataSource memberDataSource = new MemberDataSource(activity);
        RoomDataSource roomDataSource = new RoomDataSource(activity);

        // All lists are read before any deletion, so the delete loops work on a fixed snapshot.
        // The sort preferences only change the order in which rows are deleted.
        ItemList<Node2> nodeList = nodeDataSource.listNodes(null, AgavePrefs.getCurrentDeviceSort("CustomName", activity));
        TokenList<GroupInfo> sceneList = sceneDataSource.getScenes(null, AgavePrefs.getCurrentSceneSort("CustomName", activity));
        EntryList<Rule> programList = programDataSource.listPrograms(null);
        HandleList<Property> propertyList = variableDataSource.getVariables(null);
        Vector<ConnectionInfo> roomList = roomDataSource.getAllFolders();

        if(sceneList != null) {
            for (GroupInfo info : sceneList) {
                // Scenes are listed by address but deleted by internal row id, so each scene costs
                // one lookup and one delete.
                int _id = sceneDataSource.getSceneId(info.getAddress());
                sceneDataSource.deleteScene(_id);
            }
        }

        showProgress(activity.getString(R.string.data_reload_scenes_removed));

        if(nodeList != null) {
            for (Node2 node : nodeList) {
                // A node's properties are removed by node address before the node row itself,
                // which is found through findNodeId on the same address.
                propertyDataSource.deletePropertiesOfNode(node.getAddress());
                nodeDataSource.deleteNode(nodeDataSource.findNodeId(node.getAddress()));
            }
        }

        showProgress(activity.getString(R.string.data_reload_devices_removed));

        if(roomList != null) {
            for (ConnectionInfo room : roomList) {
                roomDataSource.deleteFolder(room.getId());
            }
        }

        showProgress(activity.getString(R.string.data_reload_rooms_removed));

        if(programList != null) {
            for (Rule program : programList) {
                    int pid = programDataSource.getProgramIdByFid(program.getId());
                    programDataSource.deleteProgram(pid);
            }
        }

        // Member addresses are stored as strings, and each must parse as an int because
        // deleteMember takes the number; for example "12" deletes member 12.
        List<String> memberList = memberDataSource.listAllMemberAddresses();
        for (String memberAddress : memberList) {
            memberDataSource.deleteMember(Integer.parseInt(memberAddress));
        }

        showProgress(activity.getString(R.string.data_reload_programs_removed));

        if(propertyList != null) {
            for (Property property : propertyList) {
                // A variable row is located by id and type together, so two entries with the same
                // id but different types resolve to different rows.
                int vid = variableDataSource.getVariableId(property.getId(), property.getType());
                variableDataSource.deleteVariable(vid);
            }
        }

        showProgress(activity.getString(R.string.data_reload_variables_removed));

        // Any exception while collecting or clearing preferences skips the remaining files and is
        // only printed, so the database file is still deleted and the app still restarts.
        try {
            Vector<String> prefFiles = new Vector<>();
            prefFiles.add("com.lorrafen.apps.agave_preferences.xml");
            prefFiles.add("material_showcaseview_prefs.xml");
            prefFiles.add("secure_preferences.xml");

            ProfileDataSource profileDataSource = new ProfileDataSource(activity);
            Cursor cursor = profileDataSource.queryProfiles();
            // The do/while reads the current row before advancing, so it expects queryProfiles to
            // return a cursor already on its first row; an empty cursor adds no files.
            if (cursor.getCount() > 0) {
                do {
                    CursorRecord record = new CursorRecord(cursor);
                    // Row 1 adds no file; any other row id N adds alternate_profile_N.xml, for
                    // example alternate_profile_3.xml for row 3.
                    if (record.rowId != 1) {
                        prefFiles.add("alternate_profile_" + record.rowId + ".xml");
                    }
                } while (cursor.moveToNext());
            }

            for (String prefs_filename : prefFiles) {
                SharedPreferences prefs;
                if (prefs_filename.contains("alternate_profile_")) {
                    // getSharedPreferences takes the name without its extension, so
                    // alternate_profile_3.xml is opened as alternate_profile_3.
                    prefs_filename = prefs_filename.replace(".xml","");
                    prefs = activity.getSharedPreferences(prefs_filename, Context.MODE_PRIVATE);
                } else if (prefs_filename.contains("secure_preferences")) {
                    prefs = activity.getSharedPreferences("secure_preferences", Context.MODE_PRIVATE);
                } else if (prefs_filename.contains("material_showcaseview_prefs")) {
                    prefs = activity.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE);
                } else {
                    // Only the first list entry reaches this branch, and it is cleared through the
                    // activity's default shared preferences.
                    prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                }
                SharedPreferences.Editor editor = prefs.edit();
                // clear() empties every key and apply() writes asynchronously, so the files remain
                // but hold nothing.
                editor.clear();
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        File sd = Environment.getDataDirectory();
        // Path is <data directory>/data/<package name>/databases/agave.db; the boolean from
        // delete() is ignored, so a missing file passes silently.
        File data = new File(sd.getPath() + "/data/" + activity.getPackageName() + "/databases/");
        File path = new File(data.getPath() + "/agave.db");
        path.delete();

        restartApp();
        return null;
    }

    /**
     * Shows a final message, then after 2000 ms on the main looper sets an RTC alarm for
     * StartupActivity one second ahead, dismisses the dialog and calls System.exit(0), leaving the
     * alarm to start the app again.
     */
    private void restartApp() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress("Data Reset Complete");
            }
        });
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mStartActivity = new Intent(activity, StartupActivity.class);
                AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, PendingIntent.getActivity(activity, 0, mStartActivity, 0));
                try {
                    // This runnable is already on the main thread, so runOnUiThread runs the
                    // dismissal at once, before System.exit.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                    System.exit(0);
                } catch (Exception ignored) {}
            }
        }, 2000);
    }

    /**
     * Updates the message when a dialog is already showing and otherwise opens a new indeterminate
     * one. Exceptions are swallowed and printed only while the application's paused flag is set.
     */
    private void showProgress(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setMessage(message);
                    } else {
                        progressDialog = ProgressDialog.show(activity, "", message, true);
                    }
                } catch (Exception e) {
                    if (AgaveApplication.getInstance().paused) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
