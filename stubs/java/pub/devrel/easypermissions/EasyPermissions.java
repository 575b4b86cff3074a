// Stand-in for EasyPermissions (pub.devrel:easypermissions; the served 3.0.0 needs AndroidX, this app uses the
// support library). Checks and requests runtime permissions through the support library's ContextCompat and
// ActivityCompat, shows the rationale in a dialog first when the system says so, and splits a request's result
// into granted and denied lists for the receivers that implement PermissionCallbacks. Written from the callers.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EasyPermissions {

    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions. When all are held already, the activity's callbacks hear so at once; when the
     * system wants a rationale shown, the rationale comes first in a dialog (cancel = denied).
     */
    public static void requestPermissions(final Activity host, String rationale, final int requestCode,
                                          final String... perms) {
        if (hasPermissions(host, perms)) {
            int[] granted = new int[perms.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            onRequestPermissionsResult(requestCode, perms, granted, host);
            return;
        }
        boolean showRationale = false;
        for (String perm : perms) {
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(host, perm);
        }
        if (!showRationale) {
            ActivityCompat.requestPermissions(host, perms, requestCode);
            return;
        }
        new AlertDialog.Builder(host)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(host, perms, requestCode);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int[] denied = new int[perms.length];
                        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
                        onRequestPermissionsResult(requestCode, perms, denied, host);
                    }
                })
                .show();
    }

    /** Hands a permission result on to each receiver that implements PermissionCallbacks. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
                }
            }
        }
    }
}
