/*
 * Turns the app's usage statistics into up to three launcher shortcuts for the targets used most
 * around the current slot. The job runs either on the recurring schedule or once through
 * runStatisticsNow, and each run enters updateShortcuts. That method prunes old statistics and
 * widens the slot window through computeSlotWeights until enough addresses score. It ranks them
 * with sortByValue, then builds a labelled shortcut with a target-specific intent and a layered
 * bitmap icon for each top address that resolves to a known target. The built list replaces the
 * dynamic shortcuts, or all dynamic shortcuts are removed when none could be built.
 */
package com.lorrafen.apps.agave.services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.ClimateActivity;
import com.lorrafen.apps.agave.DetailsActivity;
import com.lorrafen.apps.agave.ElkActivity;
import com.lorrafen.apps.agave.FloraActivity;
import com.lorrafen.apps.agave.ProgramVars;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.ThermostatActivity;
import com.lorrafen.apps.agave.data.store.AgaveDeviceDao;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.ProgramDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.data.store.StatsDataSource;
import com.lorrafen.apps.agave.data.store.VariableDataSource;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.db.NotificationBuilder;
import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.device.DeviceType;
import com.lorrafen.apps.agaveshared.model.GroupInfo;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.Option;
import com.lorrafen.apps.agaveshared.model.Parameter;
import com.lorrafen.apps.agaveshared.model.Property;
import com.lorrafen.apps.agaveshared.model.Rule;
import com.lorrafen.apps.agaveshared.model.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Builds the app's dynamic shortcuts from the usage statistics.
 */
public class StatisticsService extends JobService {
    private static final String TAG = "StatisticsService";
    /**
     * Shared by every run of this service instance, and created with the service itself as its
     * context.
     */
    StatsDataSource statsStore = new StatsDataSource(this);

    public StatisticsService() {
        super();
    }

    /**
     * The first run comes after the full interval: minutes = 30 gives a window of 1800 to 1810
     * seconds. Replacing the current job keeps a single recurring schedule under TAG.
     */
    public static void scheduleStatistics(Context context, int minutes) {
        // Schedule a repeating job
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job myJob = dispatcher.newJobBuilder()
                .setService(StatisticsService.class)
                .setTag(TAG)
                .setRecurring(true)
                .setReplaceCurrent(true)
                .setTrigger(Trigger.executionWindow(minutes*60, minutes*60 + 10))
                .setLifetime(2)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setConstraints(2)
                .build();

        dispatcher.mustSchedule(myJob);
    }

    /**
     * Uses its own tag, so this one-off run neither replaces nor is replaced by the recurring job.
     * A window of 0 to 0 seconds asks for it to run as soon as possible.
     */
    public static void runStatisticsNow(Context context) {
        // Schedule a single run right away
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job myJob = dispatcher.newJobBuilder()
                .setService(StatisticsService.class)
                .setTag(TAG + "_now")
                .setRecurring(false)
                .setReplaceCurrent(false)
                .setTrigger(Trigger.executionWindow(0, 0))
                .build();

        dispatcher.mustSchedule(myJob);
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        // Shortcuts are built synchronously here, so returning false right after reports the job
        // as finished.
        new NotificationBuilder(this);
        updateShortcuts();
        return false; // Answers the question: "Is there still work going on?"
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AgaveLogger.debug(TAG, "*********************onCreate***************************");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Scores each address that has statistics near the current slot. Each statistic adds
     * windowWidth minus its slot distance to its address's total, so closer uses count more, and
     * uses at or beyond the width add zero or less.
     */
    private Map<String, Integer> computeSlotWeights(int slotWindow) {
        Vector<Parameter> options = statsStore.getStatsNearSlot(slotWindow);
        Map<String, Integer> countMap = new HashMap<>();
        int currentSlot = statsStore.currentSlot();
        // The width grows with slotWindow, so each widening pass in updateShortcuts also raises
        // every weight by one.
        int windowWidth = statsStore.getSlotWindow() + slotWindow;

        AgaveLogger.debug(TAG, "Current: " + currentSlot + " Width: " + windowWidth);
        for (Parameter stat : options) {
            AgaveLogger.debug(TAG, "Object: " + stat.getAddress() + " : " + stat.getSlot());

            // Here getSlot() holds the stat's slot.
            int max = Math.max(currentSlot, stat.getSlot());
            int min = Math.min(currentSlot, stat.getSlot());

            // Slot distance wraps around at 96 and takes the shorter way round. Example: current
            // slot 2 and stat slot 94 give max 94 and min 2, so the candidates are |96 - 92| = 4
            // and |-92| = 92, and the distance is 4.
            int dist = Math.min( Math.abs(96-max+min), Math.abs(0-max+min));
            AgaveLogger.debug(TAG, "SLOT DISTANCE: " + dist);

            // With a width of 5, a distance of 4 gives a weight of 1, while a distance of 5 gives
            // 0 and is dropped later.
            int weight = windowWidth - dist;
            AgaveLogger.debug(TAG, "Weight: " + weight);

            // Several statistics for one address add up, so a frequently used target outranks a
            // single use at the same distance.
            if (countMap.get(stat.getAddress()) != null) {
                countMap.put(stat.getAddress(), countMap.get(stat.getAddress()) + weight);
            }
            else {
                countMap.put(stat.getAddress(), weight);
            }
        }
        return countMap;
    }

    private void updateShortcuts() {
        AgaveLogger.debug(TAG, "Run");
        // Old statistics are removed first, so the threshold below and the weights count only what
        // remains.
        statsStore.deleteOldStats();
        Map<String, Integer> countMap;
        IconMapper iconMapper = new IconMapper(this);
        int slotWindow = 0;
        ShortcutManager shortcutManager;
        // The condition below leaves everything unchanged when there are 20 or fewer statistics
        // and no dynamic shortcuts. Once shortcuts exist, runs keep refreshing them even with few
        // statistics.
        shortcutManager = getSystemService(ShortcutManager.class);

        // Only build shortcuts when there are enough stats or shortcuts already exist
        if (statsStore.countStats() > 20 || shortcutManager.getDynamicShortcuts().size() > 0) {
            // Starts at slotWindow 0 and widens by one until at least three addresses score or 21
            // passes (0 through 20) have run. The last pass is used even if it found fewer.
            do {
                countMap = computeSlotWeights(slotWindow);
                slotWindow++;
            }
            while (countMap.size() < 3 && slotWindow <= 20);

            // Descending order, so the highest weight comes first.
            countMap = sortByValue(countMap, false);

            Vector<Option> sortedOptions = new Vector<Option>();

            for (Map.Entry<String, Integer> item : countMap.entrySet()) {
                // Only positive weights become candidates; position carries the weight and label
                // carries the address.
                if (item.getValue() > 0) {
                    Option option = new Option();
                    option.position = item.getValue();
                    option.label = item.getKey();
                    sortedOptions.add(option);
                }
            }

            List<ShortcutInfo> shortcutList = new ArrayList<>();

            AgaveDeviceDao dao = new AgaveDeviceDao(this);
            Target target;
            // Only the first three candidates are tried. One without a stored target, or one that
            // fails below, is not replaced by a fourth, so fewer than three shortcuts can result.
            for (int i = 0; i < 3 && i < sortedOptions.size(); i++) {
                target = dao.findByAddress(sortedOptions.get(i).label);
                if (target != null) {
                    String address = sortedOptions.get(i).label;
                    // The address doubles as the shortcut ID, so the same target keeps the same
                    // shortcut ID across runs.
                    ShortcutInfo.Builder builder = new ShortcutInfo.Builder(this, address );
                    Drawable icon = null;
                    Drawable backing = ContextCompat.getDrawable(this, R.drawable.icon_blank_accent);
                    try {
                        switch (target.kind) {
                            case NODE:
                                NodeDataSource dsNodes = new NodeDataSource(this);
                                Node2 node = dsNodes.getNodeByAddress(sortedOptions.get(i).label);
                                String nodeType = node.getType();
                                DeviceType deviceType = new DeviceType(nodeType);
                                AgaveLogger.debug(TAG, node.getCustomName());
                                builder.setShortLabel(node.getCustomName())
                                    .setLongLabel(node.getCustomName());
                                // Type 4 in family 1 opens FloraActivity and type 5 opens
                                // ThermostatActivity. Every other node opens DetailsActivity with
                                // its address under "Node".
                                if (deviceType.getType() == 4 && node.getFamily() == 1) { //handle Flora
                                    builder.setIntent(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, FloraActivity.class)
                                        .putExtra("com.lorrafen.intent.CATEGORY", node.getAddress()));
                                }
                                else if (deviceType.getType() == 5) {
                                    builder.setIntent(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, ThermostatActivity.class)
                                        .putExtra("com.lorrafen.intent.CATEGORY", node.getAddress()));
                                }
                                else {
                                    builder.setIntent(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, DetailsActivity.class)
                                        .putExtra("Node", node.getAddress()));
                                }
                                // Family 4 nodes get their icon from the subtype code, and all
                                // other nodes from the full device type.
                                if (node.getFamily() == 4) {
                                    int iconRes = iconMapper.getIconForCode(node.getAddress(), deviceType.getSubtype());
                                    icon = ContextCompat.getDrawable(this, iconRes);
                                }
                                else {
                                    int iconRes = iconMapper.getIconForType(node.getAddress(), deviceType);
                                    icon = ContextCompat.getDrawable(this, iconRes);
                                }
                                break;
                            case SCENE:
                                SceneDataSource dsScenes = new SceneDataSource(this);
                                GroupInfo scene = dsScenes.getScene(sortedOptions.get(i).label);
                                AgaveLogger.debug(TAG, scene.getName());
                                builder.setShortLabel(scene.getName())
                                    .setLongLabel(scene.getName())
                                    .setIntent(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, DetailsActivity.class)
                                    .putExtra("Node", scene.getAddress()));
                                int iconResScene = iconMapper.getIconForSpecialCode(scene.getAddress(), 0);
                                icon = ContextCompat.getDrawable(this, iconResScene);
                                break;
                             case PROGRAM:
                                 ProgramDataSource dsPrograms = new ProgramDataSource(this);
                                 Rule program = dsPrograms.getProgramByFid(sortedOptions.get(i).label);
                                 AgaveLogger.debug(TAG, program.getDisplayLabel());
                                 builder.setShortLabel(program.getDisplayLabel())
                                         .setLongLabel(program.getDisplayLabel())
                                         .setIntent(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, ProgramVars.class)
                                                 .putExtra("Node", program.getId()));
                                 int iconResProgram = iconMapper.getIconForSpecialCode(program.getIdText(), 9998);
                                 icon = ContextCompat.getDrawable(this, iconResProgram);
                                 break;
                             case VARIABLE:
                                 VariableDataSource dsVariables = new VariableDataSource(this);
                                 // Variable labels hold two numbers joined by an underscore, and
                                 // the second part is passed first to getVariableId. A label
                                 // without an underscore or with non-numeric parts throws, and
                                 // this candidate is skipped.
                                 String[] node_parts = sortedOptions.get(i).label.split("_");
                                 Property variable = dsVariables.getVariable(dsVariables.getVariableId(Integer.parseInt(node_parts[1]), Integer.parseInt(node_parts[0])));
                                 AgaveLogger.debug(TAG, variable.getAliasOrName());
                                 builder.setShortLabel(variable.getAliasOrName())
                                         .setLongLabel(variable.getAliasOrName())
                                         .setIntent(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, DetailsActivity.class)
                                                 .putExtra("Node", variable.getType() + "_" + variable.getId()));
                                 int iconResVariable = iconMapper.getIconForSpecialCode(variable.getKey(), 9997);
                                 icon = ContextCompat.getDrawable(this, iconResVariable);
                                 break;
                            case CLIMATE:
                                AgaveLogger.debug(TAG, "Weather");
                                builder.setShortLabel("Weather")
                                        .setLongLabel("Weather")
                                        .setIntent(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, ClimateActivity.class));
                                int iconResClimate = iconMapper.getIconForSpecialCode("weather1", 9996);
                                icon = ContextCompat.getDrawable(this, iconResClimate);
                                break;
                            case ELK:
                                AgaveLogger.debug(TAG, "Elk");
                                builder.setShortLabel("Elk")
                                        .setLongLabel("Elk")
                                        .setIntent(new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, ElkActivity.class));
                                int iconResElk = iconMapper.getIconForSpecialCode("elk", 9995);
                                icon = ContextCompat.getDrawable(this, iconResElk);
                                break;
                            default:
                                break;
                            }
                        }
                    catch (Exception e) {
                        // Any failure looking up the node, scene, program or variable skips this
                        // candidate instead of ending the run.
                        e.printStackTrace();
                        continue;
                    }

                    try {
                        // The icon is drawn over the accent backing into one bitmap, sized to the
                        // larger of the two layers' intrinsic sizes.
                        Drawable[] layers = new Drawable[2];
                        layers[0] = backing;
                        layers[1] = icon;
                        LayerDrawable combo = new LayerDrawable(layers);
                        int width = combo.getIntrinsicWidth();
                        int height = combo.getIntrinsicHeight();
                        Bitmap bmp = null;
                        // Draw the layered icon onto a bitmap
                        bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        combo.setBounds(0, 0, width, height);
                        combo.draw(canvas);
                        builder.setIcon(Icon.createWithBitmap(bmp));
                        shortcutList.add(builder.build());
                    } catch (Exception e) {
                        // A failure while drawing or building drops only this shortcut, and the
                        // others are still published.
                        try {
                            e.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            if (shortcutList.size() > 0) {
                try {
                    // setDynamicShortcuts replaces the whole set, so targets missing from this
                    // list lose their shortcuts. A failure is printed only when the application
                    // reports itself paused.
                    shortcutManager.setDynamicShortcuts(shortcutList);
                } catch (Exception e) {
                    if (AgaveApplication.getInstance().paused)
                        e.printStackTrace();
                }
            }
            else {
                // No shortcut could be built, so any earlier dynamic shortcuts are removed as
                // well.
                shortcutManager.removeAllDynamicShortcuts();
            }
        }
    }

    /**
     * Sort a map by int value
     *
     * @param unsortMap returned by the computeSlotWeights method to be ordered by weight
     * @param order     whether to sort ascending (true) or descending (false)
     * @return a sorted version of the passed in map
     */
    private static Map<String, Integer> sortByValue(Map<String, Integer> unsortMap, final boolean order) {

        // Collections.sort is stable, so equal weights keep the input map's iteration order, which
        // a HashMap does not define.
        List<Map.Entry<String, Integer>> list = new LinkedList<>(unsortMap.entrySet());

        // Sorting the list based on values
        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
            public int compare(Map.Entry<String, Integer> o1,
                               Map.Entry<String, Integer> o2) {
                if (order) {
                    return o1.getValue().compareTo(o2.getValue());
                } else {
                    return o2.getValue().compareTo(o1.getValue());

                }
            }
        });

        // Maintaining the sorted order with the help of LinkedHashMap
        Map<String, Integer> sortedMap = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false; // Answers the question: "Should this job be retried?"
    }
}
