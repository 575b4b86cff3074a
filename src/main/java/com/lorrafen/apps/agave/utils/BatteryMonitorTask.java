/*
 * Scans stored devices for low batteries on a background thread and posts one notification listing
 * every problem found. doInBackground runs checkBatteries, which returns true only when a
 * notification was shown. onPostExecute passes that result to handleResult. Two sources feed the
 * alert list: BATLVL property values below a threshold taken from preferences, and nodes of the
 * listed types whose sibling node reports low battery or a missing heartbeat.
 */
package com.lorrafen.apps.agave.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.database.QueryFilters;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.PropertyDataSource;
import com.lorrafen.apps.agave.utils.db.NotificationBuilder;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;
import com.lorrafen.lib.list.ItemList;

import java.util.Vector;

public class BatteryMonitorTask extends AsyncTask<Void, Void, Boolean> {

    private static String TAG = "BatteryMonitor";
    private final Context context;

    private Listener listener = null;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return checkBatteries(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }

    /**
     * Runs on the UI thread after the check and does nothing here, leaving subclasses to override
     * it.
     */
    protected void handleResult(Boolean result) {

    }

    public BatteryMonitorTask(Context context) {
        super();
        this.context = context;
    }

    protected Boolean checkBatteries(Void... params) {

        PropertyInfo pi;
        Boolean triggered = false;

        // When the monitor preference is off, which is the default, nothing is queried and false
        // is returned.
        if (AgavePrefs.getBoolean(context.getString(R.string.pref_battery_monitor_enabled_key), false, context)) {

            PropertyDataSource props = new PropertyDataSource(context);
            NodeDataSource nodeDS = new NodeDataSource(context);

            Vector<PropertyInfo> propList = props.queryProperties("prop_id = 'BATLVL'");
            // Selects nodes of the listed type prefixes whose address ends in 1, with the
            // QueryFilters location filter applied. Their addresses are the base for the sibling
            // lookups below.
            ItemList<Node2> zWaveNodes = nodeDS.listNodes(QueryFilters.buildLocationFilter(context, "((_type LIKE '16.%' OR _type LIKE '14.%' OR _type LIKE '0.5.%'" +
                            " OR _type LIKE '0.16.%' OR _type LIKE '0.17.%' OR _type LIKE '0.18.%') AND node_addr LIKE '%1')",
                    "node_isy_location"), null);

            Vector<String> alerts = new Vector<String>();

            if (propList != null && propList.size() > 0) {

                for (PropertyInfo pInfo : propList) {

                    int batLevel = AgavePrefs.getInt(context.getString(R.string.pref_battery_monitor_level_key), 0, context);

                    // The level preference maps to a percentage as (level + 1) * 5, so level 0
                    // gives 5 and level 3 gives 20. At level 3 a battery at 19% is reported and
                    // one at 20% is not. A property whose node is not found adds no alert.
                    if (((batLevel + 1) * 5) > pInfo.getValue()) {

                        Node2 node = nodeDS.getNodeWhere(QueryFilters.buildLocationFilter(context,
                                "node_addr='" + pInfo.getAddress() + "'",
                                "node_isy_location"));
                        if (node != null) {
                            alerts.add(node.getName() + " battery is " + pInfo.getValue() + "%");
                        }
                    }
                }
            }

            if (zWaveNodes != null) {
                // The last address character is swapped. The sibling ending in 4 is checked only
                // when no sibling ending in 3 exists. A heartbeat alert needs ST below 255 and
                // formatted text other than 100%.
                for (Node2 n : zWaveNodes) {

                    // Sibling node ending in 3 reports low battery, ending in 4 reports heartbeat
                    if (nodeDS.getNodeByAddress(n.getAddress().substring(0, n.getAddress().length() - 1) + "3") != null) {
                        pi = nodeDS.getNodeByAddress(n.getAddress().substring(0, n.getAddress().length() - 1) + "3").getProperty("ST");
                        if (pi != null && pi.getValue() > 0) {
                            alerts.add(n.getName() + " low battery is on");
                        }
                    } else if (nodeDS.getNodeByAddress(n.getAddress().substring(0, n.getAddress().length() - 1) + "4") != null) {
                        pi = nodeDS.getNodeByAddress(n.getAddress().substring(0, n.getAddress().length() - 1) + "4").getProperty("ST");
                        if (pi != null && pi.getValue() < 255 && !pi.getFormatted().equals("100%")) {
                            alerts.add(n.getName() + " has no heartbeat");
                        }
                    }
                }
            }

            // All alerts go into a single notification, and only in this case does the task return
            // true.
            if (alerts.size() > 0) {
                triggered = true;
                NotificationBuilder notificaitonBuilder = new NotificationBuilder(context);
                notificaitonBuilder.showAlerts(alerts);
            }
        }

        return triggered;
    }

    public interface Listener {

    }

}
