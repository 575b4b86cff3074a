/*
 * Builds the app's notifications on a single channel. They are a persistent service-status summary
 * (posted with id 100, or returned to the caller to post), an alert list (id 101) and a
 * family-access message (also id 101, so it replaces the alert list and the reverse). The
 * constructor creates the low-importance channel on Android O and later, before any notification
 * is built. Status content is either an inbox with one line per queued connection event, described
 * by looking up its address as a scene or a node, or, when there is no queue, a line with the
 * profile name, the token and the connection state. The status and alert methods do nothing when
 * the service-notification preference is off; it is on by default. cancel removes only the status
 * notification.
 */
package com.lorrafen.apps.agave.utils.db;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.HomeActivity;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.data.store.AgaveDeviceDao;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.ProfileDataSource;
import com.lorrafen.apps.agave.data.store.ProgramDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.objects.DimmerNode;
import com.lorrafen.apps.agave.objects.GroupStatus;
import com.lorrafen.apps.agave.objects.SwitchScene;
import com.lorrafen.apps.agave.receivers.SubscriptionReceiver;
import com.lorrafen.apps.agave.receivers.SwipeReceiver;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agave.utils.icons.BitmapCache;
import com.lorrafen.apps.agaveshared.model.Target;
import com.lorrafen.lib.list.ConnectionEvent;

import java.util.Queue;
import java.util.Vector;

public class NotificationBuilder {

    private final Context context;
    private final NotificationManager manager;
    /**
     * Also used as the channel's name and description in createChannel.
     */
    private final String CHANNEL_ID = "Agave_notification_channel";
    public NotificationBuilder (Context context) {
        this.context = context;
        this.manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on earlier versions the channel id set
        // on builders is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
    }

    /**
     * Builds the status notification and posts it under id 100. The content logic is the same as
     * in buildStatus, so a change to one must be copied to the other.
     */
    public void showStatus (final Queue<ConnectionEvent> eventQueue) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference defaults to true, so a user who has never changed it still sees the
        // notification.
        if (prefs.getBoolean(context.getString(R.string.pref_service_notification_key),true)) {


            // Marked as the group summary of "Agave NOTIFY", so notifications in that group
            // collect under it.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_agave_notification)
                            .setContentTitle((CharSequence) "Agave Service Running")
                            .setLargeIcon(BitmapCache.getInstance(context).decodeSampledBitmap(context.getResources(),
                                    R.drawable.icon_default_agave,100,100))
                                    .setGroup("Agave NOTIFY")
                                    .setChannelId(CHANNEL_ID   )
                                    .setGroupSummary(true);


            // A non-null but empty queue still yields an inbox style, with a count of 0 and no
            // lines. For three events the count is 3 and there are up to three lines.
            if (eventQueue != null) {
                NotificationCompat.InboxStyle vb = new NotificationCompat.InboxStyle();
                vb.setBigContentTitle("Agave Notifications");
                vb.setSummaryText("Click to start Agave");

                mBuilder.setNumber(eventQueue.size());

                AgaveDeviceDao xDao = new AgaveDeviceDao(context);

                for (ConnectionEvent event : eventQueue) {

                    // The address's kind decides how the event is described. A null kind means the
                    // event adds no line.
                    Target.TargetType targetType = xDao.findByAddress(event.address).kind;

                    NodeDataSource nodeDataSource = new NodeDataSource(context);
                    SceneDataSource sceneDataSource = new SceneDataSource(context);
                    ProgramDataSource programDataSource = new ProgramDataSource(context);

                    if (targetType != null) {
                        // A SCENE gives "name is status-text", PROGRAM events add no line, and
                        // every other kind is read as a node and shown with its level text, for
                        // example "Porch is 50%".
                        switch (targetType) {
                            case SCENE:
                                SwitchScene switchScene = new SwitchScene(sceneDataSource.getScene(event.address), context);
                                StringBuilder sceneBuff = new StringBuilder();
                                sceneBuff.append(switchScene.getName());
                                sceneBuff.append(" is ");
                                sceneBuff.append(GroupStatus.getStatusText(switchScene, context));
                                if (sceneBuff.length() > 0) {
                                    vb.addLine(sceneBuff.toString());
                                }
                                break;
                            case PROGRAM:
                                break;
                            default:
                                DimmerNode nodeObj = new DimmerNode(nodeDataSource.getNodeByAddress(event.address), context);
                                StringBuilder buff = new StringBuilder();
                                buff.append(nodeObj.getName());
                                buff.append(" is ");
                                buff.append(nodeObj.getLevelText());
                                if (buff.length() > 0) {
                                    vb.addLine(buff.toString());
                                }
                                break;
                        }
                    }
                }
                mBuilder.setStyle(vb);
            } else {
                // Show the current profile and connection state
                try {
                    // Without a token, no style is set and the notification shows only its title.
                    // An exception while reading the profile or the connection is printed, and the
                    // style is left unset.
                    if (AgaveApplication.getInstance().token != null) {
                        ProfileDataSource profileDataSource = new ProfileDataSource(context);
                        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle().bigText("Profile - "+profileDataSource.getProfile(AgavePrefs.getCurrentProfile(context)).name + " : " +
                                AgaveApplication.getInstance().token + " : " + AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token).getState());
                        mBuilder.setStyle(bigText);
                    }
                } catch (Exception e) {e.printStackTrace();}
            }


            // Dismissing the notification sends a broadcast to SubscriptionReceiver, using request
            // code 100.
            Intent subscriptionIntent = new Intent(context,SubscriptionReceiver.class);
            mBuilder.setDeleteIntent(PendingIntent.getBroadcast(context.getApplicationContext(), 100, subscriptionIntent,
                    0));

            Intent mIntent = new Intent(context,HomeActivity.class);
            // FLAG_UPDATE_CURRENT reuses an existing pending intent with request code 100 and
            // updates its extras, so no second one is created.
            PendingIntent pendingMainIntent = PendingIntent.getActivity(context, 100 , mIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingMainIntent);

            Notification x = mBuilder.build();

            // FLAG_NO_CLEAR keeps the notification from being removed by the user's clear-all
            // action.
            x.flags |= Notification.FLAG_NO_CLEAR;
            // Posting again with id 100 replaces the previous status notification; cancel removes
            // it by the same id.
            manager.notify(100, x);
        }
    }

    /**
     * Returns the same notification as showStatus without posting it. When the preference is off
     * it returns null, so callers must check for null.
     */
    public Notification buildStatus (final Queue<ConnectionEvent> eventQueue) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(context.getString(R.string.pref_service_notification_key),true)) {


            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_agave_notification)
                            .setContentTitle((CharSequence) "Agave Service Running")
                            .setLargeIcon(BitmapCache.getInstance(context).decodeSampledBitmap(context.getResources(),
                                    R.drawable.icon_default_agave, 100, 100))
                            .setGroup("Agave NOTIFY")
                            .setChannelId(CHANNEL_ID)
                            .setGroupSummary(true);


            // Same event-to-line rules as in showStatus: scenes use their status text, programs
            // are skipped, and all other kinds are read as nodes.
            if (eventQueue != null) {
                NotificationCompat.InboxStyle vb = new NotificationCompat.InboxStyle();
                vb.setBigContentTitle("Agave Notifications");
                vb.setSummaryText("Click to start Agave");

                mBuilder.setNumber(eventQueue.size());

                AgaveDeviceDao xDao = new AgaveDeviceDao(context);

                for (ConnectionEvent event : eventQueue) {

                    Target.TargetType targetType = xDao.findByAddress(event.address).kind;

                    NodeDataSource nodeDataSource = new NodeDataSource(context);
                    SceneDataSource sceneDataSource = new SceneDataSource(context);
                    ProgramDataSource programDataSource = new ProgramDataSource(context);

                    if (targetType != null) {
                        switch (targetType) {
                            case SCENE:
                                SwitchScene switchScene = new SwitchScene(sceneDataSource.getScene(event.address), context);
                                StringBuilder sceneBuff = new StringBuilder();
                                sceneBuff.append(switchScene.getName());
                                sceneBuff.append(" is ");
                                sceneBuff.append(GroupStatus.getStatusText(switchScene, context));
                                if (sceneBuff.length() > 0) {
                                    vb.addLine(sceneBuff.toString());
                                }
                                break;
                            case PROGRAM:
                                break;
                            default:
                                DimmerNode nodeObj = new DimmerNode(nodeDataSource.getNodeByAddress(event.address), context);
                                StringBuilder buff = new StringBuilder();
                                buff.append(nodeObj.getName());
                                buff.append(" is ");
                                buff.append(nodeObj.getLevelText());
                                if (buff.length() > 0) {
                                    vb.addLine(buff.toString());
                                }
                                break;
                        }
                    }
                }
                mBuilder.setStyle(vb);
            } else {
                // Show the current profile and connection state
                try {
                    if (AgaveApplication.getInstance().token != null) {
                        ProfileDataSource profileDataSource = new ProfileDataSource(context);
                        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle().bigText("Profile - " +
                                profileDataSource.getProfile(AgavePrefs.getCurrentProfile(context)).name + " : " +
                                AgaveApplication.getInstance().token + " : " + AgaveApplication.getInstance().lookup(AgaveApplication.getInstance().token).getState());
                        mBuilder.setStyle(bigText);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            Intent subscriptionIntent = new Intent(context, SubscriptionReceiver.class);
            mBuilder.setDeleteIntent(PendingIntent.getBroadcast(context.getApplicationContext(), 100, subscriptionIntent,
                    0));

            Intent mIntent = new Intent(context, HomeActivity.class);
            PendingIntent pendingMainIntent = PendingIntent.getActivity(context, 100, mIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingMainIntent);

            Notification x = mBuilder.build();

            // Set before returning, so the caller receives a notification that clear-all cannot
            // remove.
            x.flags |= Notification.FLAG_NO_CLEAR;

            return x;
        }
        else return null;
    }

    /**
     * Shows each alert string as one inbox line, at maximum priority, under id 101. A "Go" action
     * opens HomeActivity.
     */
    public void showAlerts (final Vector<String> alertQueue) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(context.getString(R.string.pref_service_notification_key),true)) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_agave_notification)
                            .setContentTitle((CharSequence) "Agave Alerts")
                            .setLargeIcon(BitmapCache.getInstance(context).decodeSampledBitmap(context.getResources(),
                                    R.drawable.icon_default_agave, 100, 100))
                            .setGroup("Agave NOTIFY")
                            .setChannelId(CHANNEL_ID)
                            .setGroupSummary(true);


            // With a null queue the notification carries only its title, with no count and no
            // lines.
            if (alertQueue != null) {
                NotificationCompat.InboxStyle vb = new NotificationCompat.InboxStyle();
                vb.setBigContentTitle("Agave Alerts");

                mBuilder.setNumber(alertQueue.size());

                AgaveDeviceDao xDao = new AgaveDeviceDao(context);

                for (String alert : alertQueue) {

                    vb.addLine(alert);
                }
                mBuilder.setStyle(vb);
            }


            Intent intent = new Intent(context, SwipeReceiver.class);
            // The custom action lets SwipeReceiver tell this dismissal apart from other broadcasts
            // it receives.
            intent.setAction("com.lorrafen.intent.battery_alert_swipe");
            // Request code 101 keeps this pending intent separate from the status one, which uses
            // 100.
            mBuilder.setDeleteIntent(PendingIntent.getBroadcast(context.getApplicationContext(), 101, intent,
                    0));

            Intent mIntent = new Intent(context, HomeActivity.class);
            PendingIntent pendingMainIntent = PendingIntent.getActivity(context, 101, mIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // PRIORITY_MAX applies only on versions before channels; from O onward the
            // low-importance channel decides.
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            mBuilder.addAction(R.drawable.icon_default_agave, "Go", pendingMainIntent);

            Notification x = mBuilder.build();

            // Id 101 replaces any earlier alert or access-change notification.
            manager.notify(101, x);
        }
    }

    /**
     * Unlike the other builders, this one ignores the service-notification preference and always
     * posts. The message goes into big text, and the notification is not a group summary.
     */
    public void showAccessChanged (final String msg) {

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_agave_notification)
                        .setContentTitle((CharSequence) "Agave Family Access")
                        .setContentText((CharSequence) "Access Changed")
                        .setLargeIcon(BitmapCache.getInstance(context).decodeSampledBitmap(context.getResources(),
                                R.drawable.icon_default_agave, 100, 100))
                        .setChannelId(CHANNEL_ID)
                        .setGroupSummary(false);


        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle().bigText(msg);

        mBuilder.setStyle(bigText);



        Notification x = mBuilder.build();

        // Shares id 101 with showAlerts, so this notification and the alert list replace each
        // other.
        manager.notify(101, x);
    }

    /**
     * Removes only the status notification (id 100); alerts posted under id 101 stay. The null
     * check skips the call if no notification service was obtained.
     */
    public void cancel() {
        if (manager != null) {
            AgaveLogger.debug("AgaveNotificationBuilder","stopNotify");
            manager.cancel(100);
        }
    }

    /**
     * Creates the app's single low-importance channel with green lights and vibration. Once a
     * channel exists, the platform keeps the importance and behavior the user has for it, so
     * changes here do not reach existing installs.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel() {
        CharSequence name = CHANNEL_ID;
        String description = CHANNEL_ID;
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.GREEN);
        mChannel.enableVibration(true);
        manager.createNotificationChannel(mChannel);
    }
}
