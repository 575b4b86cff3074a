package com.lorrafen.apps.agave.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.data.store.RoomDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.net.SoapClient;
import com.lorrafen.apps.agave.objects.IsyVariable;
import com.lorrafen.apps.agave.objects.SwitchNode;
import com.lorrafen.apps.agaveshared.model.GroupInfo;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.lib.list.info.ConnectionInfo;

/**
 * Dialogs that change the controller's rooms (folders), scenes and devices through its SOAP
 * service, plus the variable precision editor. Each request goes out through a new SoapClient with
 * the caller's callback, which receives the controller's answer.
 */
public class DialogHelper {

    // SetParent item kinds as the controller numbers them
    private static final String TYPE_NODE = "1";
    private static final String TYPE_SCENE = "2";
    private static final String TYPE_FOLDER = "3";

    /**
     * Asks for a room name and creates the room on the controller under the next free AGF address.
     */
    public static void requestNewRoom(final Activity activity, final SoapClient.ResponseCallback callback) {
        final EditText nameEdit = createNameField(activity, "Room name");
        AlertDialog.Builder builder = createBuilder(activity, "New Room");
        builder.setView(nameEdit);
        builder.setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameEdit.getText().toString().trim();
                // An empty name sends nothing.
                if (name.length() > 0) {
                    new SoapClient(activity, callback).addFolder(new RoomDataSource(activity).nextFolderAddress(), name);
                }
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.action_cancel, null);
        builder.show();
    }

    /**
     * Asks before removing the room from the controller.
     */
    public static void deleteRoom(final Activity activity, final ConnectionInfo folder, final SoapClient.ResponseCallback callback) {
        AlertDialog.Builder builder = createBuilder(activity, "Delete Room");
        builder.setMessage("Remove the room " + folder.getName() + " from the ISY?");
        builder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new SoapClient(activity, callback).removeFolder(folder.getAddress());
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.action_cancel, null);
        builder.show();
    }

    /**
     * Moves the device into the room.
     */
    public static void assignToRoom(Activity activity, Node2 node, ConnectionInfo folder, SoapClient.ResponseCallback callback) {
        new SoapClient(activity, callback).setParent(node.getAddress(), TYPE_NODE, folder.getAddress(), TYPE_FOLDER);
    }

    /**
     * Moves the device into the room.
     */
    public static void assignToRoom(Activity activity, SwitchNode node, ConnectionInfo folder, SoapClient.ResponseCallback callback) {
        new SoapClient(activity, callback).setParent(node.getAddress(), TYPE_NODE, folder.getAddress(), TYPE_FOLDER);
    }

    /**
     * Moves the scene into the room.
     */
    public static void assignToRoom(Activity activity, GroupInfo scene, ConnectionInfo folder, SoapClient.ResponseCallback callback) {
        new SoapClient(activity, callback).setParent(scene.getAddress(), TYPE_SCENE, folder.getAddress(), TYPE_FOLDER);
    }

    /**
     * Asks for a scene name and creates the scene on the controller under the next free AGV address.
     */
    public static void showAddSceneDialog(final Activity activity, final SoapClient.ResponseCallback callback) {
        final EditText nameEdit = createNameField(activity, "Scene name");
        AlertDialog.Builder builder = createBuilder(activity, "New Scene");
        builder.setView(nameEdit);
        builder.setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameEdit.getText().toString().trim();
                if (name.length() > 0) {
                    new SoapClient(activity, callback).addGroup(new SceneDataSource(activity).nextSceneAddress(), name);
                }
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.action_cancel, null);
        builder.show();
    }

    /**
     * Asks for a device address and name and adds the device to the controller.
     */
    public static void showAddNodeDialog(final Activity activity, final SoapClient.ResponseCallback callback) {
        final EditText addressEdit = createNameField(activity, "Device address");
        final EditText nameEdit = createNameField(activity, "Device name");
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(addressEdit);
        fields.addView(nameEdit);

        AlertDialog.Builder builder = createBuilder(activity, activity.getString(R.string.nodes_add_device));
        builder.setView(fields);
        builder.setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String address = addressEdit.getText().toString().trim();
                String name = nameEdit.getText().toString().trim();
                // The address is needed; it doubles as the name when none is given.
                if (address.length() > 0) {
                    new SoapClient(activity, callback).addNode(address, name.length() > 0 ? name : address);
                }
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.action_cancel, null);
        builder.show();
    }

    /**
     * Asks before putting the controller into linking mode. The controller then reports the
     * linking start, and the screen shows the linking dialog.
     */
    public static void showAutoDetectDialog(final Activity activity, final SoapClient.ResponseCallback callback) {
        AlertDialog.Builder builder = createBuilder(activity, activity.getString(R.string.nodes_start_autodetect));
        builder.setMessage("Put the ISY in linking mode to detect new devices?");
        builder.setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new SoapClient(activity, callback).discoverNodes();
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.action_cancel, null);
        builder.show();
    }

    /**
     * Shows the dialog that stays up while the controller is linking; its Stop button ends the
     * linking. The caller closes it when the controller reports the end of linking.
     */
    public static AlertDialog createLinkingDialog(final Activity activity, final SoapClient.ResponseCallback callback) {
        AlertDialog.Builder builder = createBuilder(activity, "Linking");
        builder.setMessage("The ISY is in linking mode. Press the set button on each device to add it.");
        builder.setCancelable(false);
        builder.setPositiveButton("Stop", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new SoapClient(activity, callback).cancelNodesDiscovery();
                dialog.dismiss();
            }
        });
        return builder.show();
    }

    /**
     * Lets the user pick the variable's precision (0 to 8 decimal places). The callback receives
     * the chosen precision as text; Cancel sends nothing.
     */
    public static void showVariableEditor(final Activity activity, IsyVariable variable, final SoapClient.ResponseCallback callback) {
        final NumberPicker precisionPicker = new NumberPicker(activity);
        precisionPicker.setMinValue(0);
        precisionPicker.setMaxValue(8);
        precisionPicker.setValue(variable.getPrecision());

        AlertDialog.Builder builder = createBuilder(activity, "Precision");
        builder.setMessage("Decimal places of " + variable.getName());
        builder.setView(precisionPicker);
        builder.setPositiveButton(R.string.action_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onResponse(String.valueOf(precisionPicker.getValue()));
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.action_cancel, null);
        builder.show();
    }

    private static AlertDialog.Builder createBuilder(Activity activity, String titleText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View title = activity.getLayoutInflater().inflate(R.layout.alert_dialog_title, null);
        ((TextView) title.findViewById(R.id.dialog_title_text)).setText(titleText);
        builder.setCustomTitle(title);
        builder.setIcon(R.drawable.icon_default_agave);
        return builder;
    }

    private static EditText createNameField(Activity activity, String hint) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        return field;
    }
}
